/*
 * Builds the whole response body in memory as gzip, then at finish() decompresses it and writes
 * the plain bytes to the response output stream. Each print() call adds the string's bytes to the
 * compressor and to a running uncompressed byte count. finish() must come last because it closes
 * the output stream. The two counts then feed showStatistics().
 */
package com.norrinex.xmlsp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZippedBuffer 
{
  ByteArrayOutputStream compBaos;
  GZIPOutputStream dos;
  OutputStream o;
  HttpServletResponse response;
  HttpServletRequest request;
  int streamLength;
  int compressedLength;
  int support;
  public ZippedBuffer(HttpServletRequest req,HttpServletResponse res) throws Exception
  {
      response = res; 
      request  = req;
      // Fixed at 2, so print() always writes into the compressor.
      support  = 2;
      compBaos = new ByteArrayOutputStream(1048576);
      dos      = new GZIPOutputStream(compBaos, 1048576);
      o        = response.getOutputStream();
      streamLength = 0;
      compressedLength = 0;
  }

  public ZippedBuffer(HttpServletRequest req,HttpServletResponse res,ServletContext sc) throws Exception
  {
      response = res; 
      request  = req;
      support  = 2;
      compBaos = new ByteArrayOutputStream(1048576);
      dos      = new GZIPOutputStream(compBaos, 1048576);
      o        = response.getOutputStream();
      streamLength = 0;
      compressedLength = 0;
  }

  public int print(String s) throws Exception
  {
      // The count is in bytes from the platform default charset, not characters, so a two-byte
      // character in UTF-8 adds 2.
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
      // The gzip trailer is written here, so it must run before toByteArray() or the buffer is
      // incomplete for the reader below.
      dos.finish();
      byte[] b = compBaos.toByteArray();
      compressedLength = b.length;
      
      // The decompressed bytes are what get written, so the length is the uncompressed count.
      response.setContentLength(streamLength);
      response.setBufferSize(compressedLength);
      GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(b, 0, compressedLength), 8192);
      byte[] b1 = new byte[8192];
      // read() returns -1 at the end of the stream, which stops the loop.
      for(int l;(l = gz.read(b1,0,8192))> 0;)
        o.write(b1,0,l);
      response.flushBuffer();
      o.close();
      return streamLength;
  }
	
  public String showStatistics()
  {
	  // The division is done in double, so when nothing was printed the ratio comes out as NaN
	  // instead of throwing.
	  return "Compressed: " +  new Integer(streamLength) + "->" + 
                   new Integer(compressedLength) + ":" + 
              new Double(100.0 * compressedLength/streamLength) + "%";
  }
}
