/*
 * Gzips a response body for the client. With a nonzero support value, it sets Content-Encoding:
 * gzip and gathers each print() into an in-memory compressor. finish() then sends the compressed
 * bytes in one write, with the compressed size as the content length. With support 0, print()
 * writes straight to the output stream and finish() only returns the byte count.
 */
package com.norrinex.xmlsp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Zipper 
{
  ByteArrayOutputStream compBaos;
  GZIPOutputStream dos;
  OutputStream o;
  HttpServletResponse response;
  HttpServletRequest request;
  int streamLength;
  int compressedLength;
  int support;
  public Zipper(HttpServletRequest req,HttpServletResponse res) throws Exception
  {
      response = res; 
      request  = req;
      support  = 2;
      // The header has to be set before any output, because headers can't change once the response
      // is committed.
      if (support != 0)
      {
          response.setHeader("Content-Encoding", "gzip");
          compBaos = new ByteArrayOutputStream(1048576);
          dos      = new GZIPOutputStream(compBaos, 1048576);
      }
      o            = response.getOutputStream();
      streamLength = 0;
      compressedLength = 0;

  }
  public Zipper(HttpServletRequest req,HttpServletResponse res,ServletContext sc) throws Exception
  {
      response = res; 
      request  = req;
      support  = 2;
      try
      {
        // Reads the "compression" init parameter of the /xmlsp context. Any failure, such as a
        // missing context, a missing parameter or a non-number, keeps the default of 2.
        support = Integer.parseInt(sc.getContext("/xmlsp").getInitParameter("compression"));
      } catch (Exception e) {};
      if (support != 0)
      {
          response.setHeader("Content-Encoding", "gzip");
          compBaos = new ByteArrayOutputStream(1048576);
          dos      = new GZIPOutputStream(compBaos, 1048576);
      }
      o           = response.getOutputStream();
      streamLength = 0;
      compressedLength = 0;
  }

  public int print(String s) throws Exception
  {
      // Counts bytes from the platform default charset, whichever path the bytes then take.
      int len = s.getBytes().length;
      if (support != 0)
  	    dos.write(s.getBytes());
      else
        o.write(s.getBytes());
     streamLength += len;
     return len; 
  }
  public int finish() throws Exception
  {        
      // When support is 0, compBaos and dos were never created, so this guard keeps finish() from
      // touching them. In that case the stream is also left open.
      if (support != 0)
      {
          dos.finish();
          byte[] b = compBaos.toByteArray();
          compressedLength = b.length;
          if (support == 1)
          {
              // Support 1 and any other nonzero value set the same compressed length and buffer
              // size.
              response.setContentLength(compressedLength);
              response.setBufferSize(compressedLength);
          }
          else
          {
              response.setContentLength(compressedLength);
              response.setBufferSize(compressedLength);
          }
          o.write(b,0,compressedLength);
          response.flushBuffer();
          o.close();
      }
      return streamLength;
  }
	
  public String showStatistics()
  {
	  // When support is 0, compressedLength stays 0, so the ratio shows 0.0%.
	  return "Compressed: " +  new Integer(streamLength) + "->" + 
                   new Integer(compressedLength) + ":" + 
              new Double(100.0 * compressedLength/streamLength) + "%";
  }
}
