/*
 * Drains a running process's standard output and error into two output streams, then destroys the
 * process. run copies stdout on the calling thread while a second thread copies stderr, both
 * sharing one monitor whose cancellation stops the copying. Callers read the captured text
 * afterwards through inToString and errToString.
 */
package com.zaldetia.myflex.misc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ProcessStreamReader implements Runnable {
	private static final int BUFF_SIZE = 512;
	IProgressMonitor monitor;
	private Process process;
	private InputStream errStream;
	private InputStream inStream;
	private OutputStream inOutputStream, errOutputStream;

	public ProcessStreamReader(Process proc, IProgressMonitor monitor) {
		this(proc, monitor, null, null);
	}

	public ProcessStreamReader(Process proc, IProgressMonitor monitor,
							OutputStream inOutStream, OutputStream errOutStream) {
		process = proc;
		inStream = process.getInputStream();
		errStream = process.getErrorStream();
		// Without caller streams, output is buffered in memory so the toString methods return the
		// captured text.
		inOutputStream = (inOutStream != null) ? inOutStream : new ByteArrayOutputStream();
		errOutputStream = (errOutStream != null) ? errOutStream: new ByteArrayOutputStream();
		this.monitor = (monitor != null) ? monitor : new NullProgressMonitor();
	}

	/**
	 * 
	 * @param inStream
	 * @param outStream
	 * @return true - stop by cancel, false - stop by end of input or error;
	 */
	private boolean doRun(InputStream inStream, OutputStream outStream) {
		// Copies in chunks of up to 512 bytes and sleeps 100 ms after each chunk; any read, write
		// or interrupt exception ends the copy silently.
		byte [] buffer = new byte[BUFF_SIZE];
		try {
			while( !monitor.isCanceled()) {
				int wasRead = inStream.read(buffer);

				if(wasRead == -1) 
					return false;
				
				outStream.write(buffer, 0, wasRead);
				
				Thread.sleep(100);
			}
		} 
		catch(Exception e) {
			return false;
		}
		return true;
	}

	public void run() {
		final Thread thError;
		thError = new Thread(new ErrorReader());
		thError.start();

		// The stderr thread is joined only when stdout ended on its own; after a cancel the
		// process is destroyed without waiting for it.
		if (!doRun(inStream, inOutputStream))
			try {
				thError.join();
			} catch (Exception e) {
			}
		
		process.destroy();
	}
	
	public String inToString(){
		return inOutputStream.toString();
	}
	
	public String errToString(){
		return errOutputStream.toString();
	}
	
	class ErrorReader implements Runnable {
		public void run() {
			doRun(errStream, errOutputStream);
		}
	}
}
