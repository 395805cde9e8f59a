/*
 * Redirects the JVM's standard output and error streams into an Eclipse console, reusing a
 * registered console of the same name or creating and registering a new message console. A caller
 * constructs it, calls start to swap System.out and System.err onto a fresh console stream and
 * open the console view, and later calls stop to restore the saved streams and close the console
 * stream; finalize also calls stop.
 */
package com.zaldetia.myflex.cdb.core.internal.builder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.MessageConsole;

public class Console {

	private IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
	private IOConsole console;
	PrintStream storeOut;
	PrintStream storeErr;
	OutputStream stream;
	    
	public Console(String name) throws NullPointerException {
        this(name, null);
    }

	/**
	 * A null name throws NullPointerException, and a registered console with that name that is not
	 * an IOConsole throws IllegalArgumentException. The first name match is reused and returns
	 * early, so a new console is created and added to the manager only when no console carries the
	 * name.
	 */
	public Console (String name, ImageDescriptor imageDescriptor) throws NullPointerException, IllegalArgumentException {
        if (name == null) throw new NullPointerException();

        IConsole[] consoles = manager.getConsoles();
		for (int index = 0; index < consoles.length; index++) {
            IConsole console = consoles[index];
            if (name.equals(console.getName())) {
            	if (!(console instanceof IOConsole)) throw new IllegalArgumentException();
                this.console = (IOConsole) console;
                return; 
            }
        }
        if (this.console == null) {
            this.console = new MessageConsole(name, imageDescriptor);
            manager.addConsoles(new IConsole[] {this.console});
        }
	}

	protected void show() {
		manager.showConsoleView (console);
	}
	
	protected OutputStream getOutputStream() {
		return console.newOutputStream();
	}
	
	public void start() throws java.io.IOException {
		stream = getOutputStream();
        storeOut = System.out;
        storeErr = System.err;
		// Both print streams autoflush, so each println reaches the console without an explicit
		// flush.
		System.setOut(new PrintStream(stream, true));
		System.setErr(new PrintStream(stream, true));
		show();
	}
	
	public void stop() {
		// stream is null before start and after stop, so an early or repeated call does nothing.
		if (stream == null) return;
		System.setOut(storeOut);
		System.setErr(storeErr);
		try {
			stream.close();
		} catch(java.lang.Throwable e) { }
		stream = null;
	}

	protected void finalize() throws java.lang.Throwable {
		stop();
		super.finalize();
	}

}
