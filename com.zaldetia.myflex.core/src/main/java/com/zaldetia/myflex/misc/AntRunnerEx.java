/*
 * Runs an Ant build file in a separate java process started from a chosen installed JVM, instead
 * of inside the workbench. The constructor resolves the JVM from its composite id. run calls
 * internalRun, which first checks that the JVM exists and meets the minimum version. It then
 * launches ant-launcher.jar from the configured Ant home and waits on the process while watching
 * the monitor for cancellation. Failures surface as CoreException and cancellation as
 * OperationCanceledException.
 */
package com.zaldetia.myflex.misc;

import com.zaldetia.myflex.common.internal.Messages;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.AntCorePreferences;
import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Ant runner that runs the build file in a separate process using the selected JVM.
 *
 */
public class AntRunnerEx extends AntRunner {

	/**
	 * Minimum Java version required; null skips the version check.
	 */
	private String jdkVersion;	
	/**
	 * Null when the id matches no installed JVM; checkJdkVersion rejects that case before the JVM
	 * is used.
	 */
	private IVMInstall vmInstall;	
	
	/**
	 * Enabled through the platform debug option; Boolean.valueOf(null) gives false when the option
	 * is unset.
	 */
	private static final boolean DEBUG_ANT_RUNNER_EXT = Boolean.valueOf(Platform.getDebugOption("com.zaldetia.myflex.core/DEBUG_ANT_RUNNER_EXT")); //$NON-NLS-1$
	
	/**
	 * @param jdkVersion minimum version of JDK to run ANT filerTask
	 * @param jvmUid JVM unic ID "vmInstall Id, vmInstall Type Id"
	 */
	public AntRunnerEx(final String jdkVersion, final String jvmUid){
		super();
		this.jdkVersion = jdkVersion;
		this.vmInstall = JavaRuntime.getVMFromCompositeId(jvmUid);
		System.out.println("[AntRunnerEx]: vmInstall=" + this.vmInstall + ", jdkVersion=" + jdkVersion + ", jvmUid=" + jvmUid);
	}
	
	/**
	 * Passes when the JVM cannot report its version, either because it is not an IVMInstall2 or
	 * because the version is unknown. Otherwise the JVM version must compare at or above
	 * jdkVersion: 1.8 against 1.6 passes, 1.5 against 1.6 throws.
	 */
	protected void checkJdkVersion() throws CoreException
	{
		if (vmInstall == null)
		{
			throw new CoreException(new Status(IStatus.ERROR, "com.zaldetia.myflex.core", 0, Messages.AntRunnerEx_errorJvmNotFound, null));
		}
		if (jdkVersion != null && vmInstall instanceof IVMInstall2)
		{
			boolean result;
			final String usedJdkVersion = ((IVMInstall2) vmInstall).getJavaVersion();
			
			// Java version may be unknown
			if (usedJdkVersion==null){
				return;
			}
			result = JavaCore.compareJavaVersions(usedJdkVersion, jdkVersion) >= 0;
			if (!result)
			{
				final IStatus status = new Status(IStatus.ERROR, "com.zaldetia.myflex.core", 0, MessageFormat.format(Messages.AntRunnerEx_errorJdkVersion, usedJdkVersion, jdkVersion), null);
				throw new CoreException(status);
			}			
		}
	}
	
	protected void internalRun(final IProgressMonitor monitor) throws CoreException, IOException, InterruptedException {
		
		this.checkJdkVersion();

		final AntCorePreferences antPrefs = AntCorePlugin.getPlugin().getPreferences();
		// The launcher jar is taken from Ant's configured home, so the child process runs that Ant
		// installation.
		final String optJar = antPrefs.getAntHome() + "/lib/ant-launcher.jar"; //$NON-NLS-1$
		
		String javaHome = vmInstall.getInstallLocation().getAbsolutePath();
		this.printDebugMessage("javaHome: " + javaHome);
		
		// The command is <javaHome>/bin/java -jar <antHome>/lib/ant-launcher.jar -buildfile
		// <buildFile>, followed by any extra arguments. The array form passes each element as one
		// argument, with no shell splitting.
		final List<String> param = new ArrayList<String>(Arrays.asList(javaHome + "/bin/java", "-jar", optJar, "-buildfile", buildFileLocation));
		if(arguments != null){
			param.addAll(Arrays.asList(arguments));
		}
		this.printDebugMessage("run:\n" + param);
		
		final Process process = Runtime.getRuntime().exec(param.toArray(new String[param.size()]));
		
		// The reader gets the process, the monitor and System.out for both streams, and runs on
		// its own thread. The loop below waits on that thread's lifetime.
		final ProcessStreamReader processReader = new ProcessStreamReader(process, monitor, System.out, System.out);
		Thread thReader = new Thread(processReader);
		thReader.start();
		
		// Polls every 100 ms. On cancel the process is destroyed, and the loop keeps waiting until
		// the reader thread ends.
		while (thReader.isAlive()) {
			if (monitor != null && monitor.isCanceled()) {
				process.destroy();
			}
			thReader.join(100);
		}
		// Cancellation is checked first, so a canceled run ends as OperationCanceledException
		// rather than as an exit-code error.
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
		// Any non-zero exit code fails the build with status code 1.
		final int exitCode = process.waitFor();
		if (exitCode != 0) {
			final IStatus status = new Status(IStatus.ERROR, "com.zaldetia.myflex.core", 1, MessageFormat.format(Messages.AntRunnerEx_errorExitCode, exitCode), null);
			throw new CoreException(status);
		}
	}
	
	/**
	 * CoreException and cancellation pass through unchanged. IOException, InterruptedException and
	 * other runtime failures are wrapped in a CoreException that carries the original exception.
	 */
	public void run(IProgressMonitor monitor) throws CoreException{
		try {
			this.internalRun(monitor);
		} catch (CoreException e){
			throw e;
		} catch (OperationCanceledException e){
			throw e;
		} catch (Exception ex){
			IStatus status = new Status(IStatus.ERROR, "com.zaldetia.myflex.core", 1, "Ant builder error. " + ex.getMessage(), ex);
			throw new CoreException(status);
		}
	}
	
	public Object run(final Object argArray) throws Exception
	{
		throw new InternalError("Method not implemented.");
	}
	
	private void printDebugMessage(final String message)
	{
		if (DEBUG_ANT_RUNNER_EXT)
		{
			System.out.println("AntRunnerEx::" + message);
		}		
	}

}
