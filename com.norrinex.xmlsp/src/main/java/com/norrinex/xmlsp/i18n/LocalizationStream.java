package com.norrinex.xmlsp.i18n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
**		Outputs the servlet response (this is ultimately what user receives in the browser).
**
**/
public final class LocalizationStream
	extends ServletOutputStream
{
	/************************  Instance members  ********************************/

	/**		For debug output, if enabled.		**/
	private static final boolean	DEBUG 				= false;

	/**		true once the buffered data has been sent to the underlying stream.		**/
	private boolean 				m_committed;

	/**		OutputStream instance used by response (a locStream instance will write to this...)	**/
	private OutputStream			m_outStream;

	/**	Temporary byte stream - buffers the output until it is translated.	**/
	private ByteArrayOutputStream	m_dataStream;

	/**		Loaded from cache		**/
	private byte[] 					m_data;

	/**		Parent "wrapped" response	**/
	private LocalizationResponse	m_response;

	/**		true if anything has been written to the stream		**/
	private boolean					m_written;

	/**
	* Creates a new servlet output stream.
	*	@param _outStream Underlying outputstream instance being "wrapped".
	*	@param _response Parent "wrapping" response instance
	*/
	public LocalizationStream( OutputStream _outStream, LocalizationResponse _response )
		throws IOException
	{
		// Save output stream instance.
		m_outStream = _outStream;

		// Save response.
		m_response = _response;

		// Retrieve anything previously cached for this page.
		m_data = m_response.getCachedData();

		// With cached data no buffer is created, so later writes are dropped and close() sends the
		// cached bytes instead.
		if( m_data == null ) {
			// Open a data stream in memory.
			m_dataStream = new ByteArrayOutputStream( m_response.getFilter().getBufferSize() );
		}
		// Clear committed flag.
		m_committed = false;
		//
		m_written = false;
	}

	/**
	**	Translates the buffered data (or uses cached data) and writes it out.
	*/
	public void close()
		throws IOException
	{
		// Only the first close after some write sends data. A stream never written to sends
		// nothing, yet the underlying stream is still flushed and closed below.
		if( m_written  &&  !m_committed ) {
			// Set committed flag.
			m_committed = true;

			byte[] data = null;
			if( m_data == null ) {
				// Translate the buffered content.
				data = m_dataStream.toByteArray();
				String streamEnc = m_response.getEncoding();
				String s = new String( data, streamEnc );

				// Retrieve translation service.
				ILocalizationEngine engine = m_response.getEngine();
				if( engine != null ) {
					s = engine.translate( s );
				}

				String javaEnc = m_response.getFilter().getJavaEncoding();
				String neutEnc = m_response.getFilter().getJavaNeutralEncoding();

				// Skipped when disabled, when no neutral encoding is set, or when it equals the
				// stream encoding. Otherwise the translated text's bytes in the neutral encoding
				// are decoded again as the Java encoding.
				if( !m_response.getFilter().isSkippedNeutralReencoding()  &&  (neutEnc != null)  &&  !neutEnc.equals( streamEnc ) ) {
					s = new String( s.getBytes( neutEnc ), javaEnc );
				}

				data = s.getBytes( streamEnc );
				// Stores the final encoded bytes so the next stream for this page writes them
				// without translating again.
				m_response.setCachedData( data );
 			}
			else {
				// Previously cached data must be written to the stream...
				data = m_data;
			}
			int len = data.length;
			// Empty output sets neither content length nor buffer size and writes nothing.
			if( len > 0 ) {
				// Write final data to the response output stream.
				m_response.setContentLength( len );
				m_response.setBufferSize( len );
				m_outStream.write( data );
			}
		}

		// Close stream (underlying output stream).
		m_outStream.flush();
		m_outStream.close();
	}

	/**
	 * Kept empty so no untranslated bytes reach the client before close().
	 */
	public void flush()
		throws IOException
	{
		// NOOP: the data is written to m_outStream on close()
	}

	public boolean hasWritten()
	{
		return m_written;
	}

	public boolean isCommitted()
	{
		return m_committed;
	}

	private void log( String s )
	{
		LocalizationUtil.logInternal( "LocalizationStream[" + Integer.toHexString( hashCode() ) + "] "  + s );
	}

	public void reset()
	{
	}

	/**		Write a byte to the stream.
	**
	**/
	public void write( int i )
		throws IOException
	{
		// Null when cached data was found; the byte is discarded but still counts as written.
		if( m_dataStream != null ) {
			m_dataStream.write( i );
		}
		m_written = true;
	}

	public void write( byte[] b, int off, int len )
		throws IOException
	{
		if( m_dataStream != null ) {
			m_dataStream.write( b, off, len );
		}
		m_written = true;
	}

	public void write( byte[] b )
		throws IOException
	{
		// Write bytes to the data cache (to be translated).
		write( b, 0, b.length );
	}

}
