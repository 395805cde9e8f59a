package com.zaldetia.myflex.core;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

import com.zaldetia.myflex.core.MyFlex.Capability;

/**
 * Implements standard Job which must be used for all MyFlex Jobs.
 * It ensures that error and status reporting is done correctly in main async run
 * operation. 
 * <br/>
 * Sub-classes must implement {@link #runImpl(SubMonitor)} method that can 
 * leave a trace of progress monitor
 */
public abstract class MyFlexJob extends Job {
	
	private final Plugin plugin;
	
	private final Capability capability;

	private final IResource[] resources;
	
	private final boolean systemOperation;
	
	protected MyFlexJob(String jobName, Plugin plugin, Capability capability, IResource resource, boolean systemOperation) {
		super(jobName);
		this.plugin = plugin;
		this.capability = capability;
		// A single resource is wrapped as a one-element array.
		this.resources = new IResource[] { resource };
		this.systemOperation = systemOperation;
		// System and user flags are always opposite: system jobs are hidden, and user jobs show
		// their progress.
		setSystem(systemOperation);
		setUser(!systemOperation);
	}

	protected MyFlexJob(String jobName, Plugin plugin, Capability capability, IResource[] resources, boolean systemOperation) {
		super(jobName);
		this.plugin = plugin;
		this.capability = capability;
		this.resources = resources;
		this.systemOperation = systemOperation;		
		setSystem(systemOperation);
		setUser(!systemOperation);
	}

	public Capability getCapability() {
		return capability;
	}

	@Override
	protected final IStatus run(IProgressMonitor monitor) {
		// run is final so every job goes through OperationExecutor. The job result is the
		// executor's status, not an exception.
		final OperationExecutor<Void> operationExecutor = new OperationExecutor<Void>(plugin, capability, resources, getName(), systemOperation, true);
		try {			
			operationExecutor.execute(
				new OperationExecutor.Executable<Void>() {
					
					@Override
					public Void execute(SubMonitor monitor) throws MyFlexException {
						runImpl(monitor);
						return null;	
					}
					
				}, 
				monitor
			);
		} catch (InterruptedException e) {
			// ignoring - we export status explicitly
		}
		// Returned even after an interruption; the executor holds the outcome.
		return operationExecutor.getStatus();
	}		

	/**
	 * The job's work. Failures are thrown as MyFlexException for the executor to turn into the
	 * status.
	 */
	protected abstract void runImpl(SubMonitor monitor) throws MyFlexException;
	
}
