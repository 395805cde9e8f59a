package org.openamf;

/**
 * Custom profiler, disregarding any JMX stuff...
 */
public final class Profiler {

	//----------------------------------------------------------------------
	// Fields: -----------------------------------
	//----------------------------------------------------------------------
	// Current profiler name
	private String m_name;
	// Current start time time
	private long m_time;
	// Current time delta
	private long m_delta;

	
	//----------------------------------------------------------------------
	/**
	 * Constructor.	
	 * @param name Name of this profiler.
	 */
	public Profiler (String name) {
		m_name = name;
		// Timing starts at construction; calling start() again resets it.
		start();
	}

	//----------------------------------------------------------------------
	public void dump () {
		
		// Prints the last stopped delta, or 0 if stop was never called.
		System.out.println("\n####### PROFILER[" + m_name + "] = " + m_delta + "ms.\n");
	}
	
	
	//----------------------------------------------------------------------
	public void start() {
		
		m_time = System.currentTimeMillis();
	}

	//----------------------------------------------------------------------
	public void stop() {
		
		// Wall-clock milliseconds since the last start. For example, a start at 1000 and a stop at
		// 1250 give 250.
		m_delta = System.currentTimeMillis() - m_time;
	}

	
	//----------------------------------------------------------------------
	public void stopAndDump () {
		
		stop();
		dump();
	}

}
