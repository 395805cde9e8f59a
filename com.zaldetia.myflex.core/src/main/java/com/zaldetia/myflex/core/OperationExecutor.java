/*
 * Runs a caller-supplied unit of work under a license check, progress reporting and uniform
 * outcome handling for one capability. execute splits the monitor 5/80/15 between the license
 * check, the callback and an optional resource refresh. A missing license or a closing workbench
 * cancels the run, and each exception type caught is turned into a MyFlexStatus. Each handled
 * outcome goes through handle, which stores it as the current status and then logs it, reports it,
 * or both, depending on the flag. Reporting shows a dialog or places problem markers, and a status
 * that is neither logged nor reported directly is split into its children.
 */
package com.zaldetia.myflex.core;

import com.zaldetia.myflex.common.internal.Activator;
import com.zaldetia.myflex.license.core.MyFlexLicenses;

import java.text.MessageFormat;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Holds the settings for one operation and the status last passed to handle, which getStatus reads
 * back.
 */
public class OperationExecutor <T>{

    /**
     * Work run by execute. It receives the 80-tick child monitor and signals failure by throwing
     * MyFlexException, which execute turns into a status.
     */
    public static interface Executable <T>{

        T execute(final SubMonitor progressMonitor) throws MyFlexException;
    }
    
    /**
     * Preference page id that is opened when the user agrees to manage licenses after a failed
     * license check.
     */
    private final static String LICENSE_MANAGEMENT_PAGE = "com.zaldetia.myflex.license.ui.page";

    /**
     * Flags for handle: REPORT_ALL logs and reports, LOG_ONLY skips reporting, and REPORT_ONLY
     * skips logging. Recursion into child statuses passes the narrower flags, so a child only goes
     * down the branch that could not handle its parent.
     */
    private final static int FLAG_REPORT_ALL   = 0;
    private final static int FLAG_LOG_ONLY     = 1;
    private final static int FLAG_REPORT_ONLY  = 2;
    
    private final Plugin              plugin;
    private final MyFlex.Capability   capability;
    /**
     * Targets for problem markers and for the final refresh. Both steps read its length, so it
     * must not be null when systemActivity or refreshResources applies.
     */
    private final IResource[]         resources;
    private final String              operationName;
    /**
     * Chooses how user-reportable statuses are shown: markers on the resources when true, an error
     * dialog when false.
     */
    private final boolean             systemActivity;
    private final boolean             refreshResources;
    

    /**
     * Last status passed to handle. It is overwritten on every call, including calls for child
     * statuses and warnings, and is null until the first call.
     */
    private MyFlexStatus status;

    public OperationExecutor(final Plugin              plugin, 
                             final MyFlex.Capability   capability,
                             final IResource[]         resources,
                             final String              operationName,
                             final boolean             systemActivity,
                             final boolean             refreshResources){

        this.plugin           = plugin;
        this.capability       = capability;
        this.resources        = resources;
        this.operationName    = operationName;
        this.systemActivity   = systemActivity;
        this.refreshResources = refreshResources;
    }
    
    /**
     * Returns the callback's value only on success. Every other handled outcome is turned into a
     * status and ends in InterruptedException, so callers read getStatus to learn the reason.
     */
    public T execute(final Executable<T> callback, final IProgressMonitor monitor) 
                    throws InterruptedException{
        
        boolean successful = false;
        
        // 100 ticks in total: 5 for the license check, 80 for the callback and 15 for the refresh.
        // SubMonitor.convert also accepts a null monitor.
        final SubMonitor progress = SubMonitor.convert(monitor ,100);
        
        try{
            // The callback runs only when the license is enabled, possibly after the user manages
            // licenses, and only when the workbench is running and not shutting down.
            if (this.checkLicense(progress.newChild(5))){
                if (! PlatformUI.getWorkbench().isClosing() && PlatformUI.isWorkbenchRunning()){
                    final T retVal =  
                        callback.execute(progress.newChild(80));
                    // Set before return so the finally block knows to handle the success status.
                    // The finally block still runs the refresh and the OK status before the value
                    // reaches the caller.
                    successful = true;
                    return retVal;
                }
                else{
                    final MyFlexStatus status = MyFlexStatus.createCancel(
                            this.plugin.getBundle().getSymbolicName(), 
                            this.capability, 
                                MessageFormat.format(
                                "Workbench is closing: operation canceled", 
                                this.capability.getCapabilityName()),
                                CoreCodes.CODE_CANCEL_BECAUSE_WORKBENCH_CLOSING,
                                true);
                    this.handle(status, FLAG_REPORT_ALL);    
                }
            }
            else{
                // License refused: a cancel status is handled and control falls through to the
                // InterruptedException at the end.
                final MyFlexStatus status = MyFlexStatus.createCancel(
                                this.plugin.getBundle().getSymbolicName(), 
                                this.capability, 
                                    MessageFormat.format(
                                    "License {0} absents: operation canceled", 
                                    this.capability.getCapabilityName()),
                                    8,
                                    true);
                this.handle(status, FLAG_REPORT_ALL);    
            }
        }
        catch(final MyFlexException myFlexException){
            this.handle(MyFlexStatus.createFromStatus(
                                this.capability, 
                                CoreCodes.CODE_ERROR_DEFAULT_CODE_IN_EXECUTOR, 
                                myFlexException.getStatus()), FLAG_REPORT_ALL);    
        }
        catch(final MyFlexRuntimeException myFlexRuntimeException){
            // Runtime counterpart of the previous handler; its carried status is wrapped the same
            // way under the executor's default error code.
            this.handle(MyFlexStatus.createFromStatus(
                            this.capability, 
                            CoreCodes.CODE_ERROR_DEFAULT_CODE_IN_EXECUTOR, 
                                myFlexRuntimeException.getStatus()), FLAG_REPORT_ALL);    
        }
        catch(final OperationCanceledException operationCanceledException){
            // OperationCanceledException is a RuntimeException, so this handler must stay ahead of
            // the generic one. The wrapped cause is preferred as the status exception, falling
            // back to the cancel itself.
            final Throwable cause = operationCanceledException.getCause();
            this.handle(MyFlexStatus.createCancel(
                            this.plugin.getBundle().getSymbolicName(), 
                            this.capability, 
                                MessageFormat.format("Operation canceled: {0}", operationCanceledException.getMessage()),
                                CoreCodes.CODE_CANCEL_BECAUSE_EXCEPTION_IN_EXEC, 
                                cause != null ? cause : operationCanceledException,
                                false), FLAG_REPORT_ALL);            
        }
        catch (final RuntimeException runtimeException){
            // Any other runtime exception becomes a failure status that names the operation.
            this.handle(MyFlexStatus.createFailure(
                                    this.plugin.getBundle().getSymbolicName(), 
                                    this.capability,
                                    CoreCodes.CODE_ERROR_UNEXPECTED_RUNTIME_IN_EXEC, 
                                    MessageFormat.format(
                                        "Runtime exception while executing \"{0}\"", 
                                        this.operationName), 
                                    runtimeException), FLAG_REPORT_ALL);    

        }
        catch(final VirtualMachineError virtualMachineError){
            // VM errors such as OutOfMemoryError are rethrown unhandled, instead of reaching the
            // generic Error handler below, which would turn them into a status.
            throw virtualMachineError;
        }
        catch(final Error internalError){
            // Remaining Errors are converted to a failure status, and execution continues to the
            // final InterruptedException.
            this.handle(MyFlexStatus.createFailure(
                                this.plugin.getBundle().getSymbolicName(), 
                                this.capability,
                                CoreCodes.CODE_ERROR_UNEXPECTED_ERROR_IN_EXEC, 
                                MessageFormat.format(
                                    "Internal error while executing \"{0}\"", 
                                    this.operationName), 
                                internalError), FLAG_REPORT_ALL);    
        }
        finally {
            
            // Refresh runs on every path, success or not, so resources changed by a failed
            // callback are still picked up. Its warnings are handled before the success status and
            // so are overwritten in status.
            if (this.refreshResources){
                this.refreshBeforeExit(progress.newChild(15));
            }            
            
            if (monitor != null){
                // Only a caller-supplied monitor is marked done; in the null case there is nothing
                // to finish.
                monitor.done();
            }
            
            // Handled last so that after a successful run getStatus returns this OK status rather
            // than a refresh warning.
            if (successful){
                this.handle(MyFlexStatus.createOk(
                        this.plugin.getBundle().getSymbolicName(), 
                        this.capability, 
                        MessageFormat.format("Operation {0} successfully executed.", 
                                             this.operationName), 
                        CoreCodes.CODE_OK_SUCCESS_IN_EXEC,
                        false), FLAG_REPORT_ALL);
            }
        }
        // Reached by every handled path that did not return the callback result, including license
        // refusal and a closing workbench.
        throw new InterruptedException();    
    }
    
    /**
     * Form without progress reporting; the null monitor is accepted by SubMonitor.convert and
     * skipped when calling done.
     */
    public T execute(final Executable<T> callback) throws InterruptedException{
        return this.execute(callback, null);
    }
    
    public MyFlexStatus getStatus(){
        return this.status;
    }
    
    /**
     * Records the status, then logs it unless the flag is REPORT_ONLY and reports it unless the
     * flag is LOG_ONLY. The Activator's log is used, not the log of the executor's plugin.
     */
    private void handle(final MyFlexStatus status, int flag){
        
        this.status = status;
        
        final ILog log = Activator.getDefault().getLog();

        if (flag != FLAG_REPORT_ONLY){
            this.log(status, log);    
        }
        
        if (flag != FLAG_LOG_ONLY){  
            this.report(status);
        }
    }
    
    /**
     * Vendor reporting takes precedence over user reporting. A status that asks for neither is
     * split into its children, and each child is handled with REPORT_ONLY, so only the report
     * branch sees them.
     */
    private void report(final MyFlexStatus status){
        
        if (status.isReportToVendor()){
            this.reportToVendorActivity(status);
        }
        else if (status.isReportToUser()){
            if (this.systemActivity){
                this.reportToUserSystemActivity(status);
            }
            else{
                this.reportToUserUserActivity(status);
            }
        }
        else{  
            final IStatus[] children = status.getChildren();
            if (children != null){
                for(int i = 0 ; i < children.length; i++){
                    final MyFlexStatus childStatus = 
                        MyFlexStatus.createFromStatus(this.capability, 0, children[i]);
                    // A child that comes back as the same object as its parent is skipped, so
                    // handle does not recurse on the same status.
                    if (childStatus != status){
                        this.handle(childStatus, FLAG_REPORT_ONLY);        
                    }
                }
            }
            else{
                //Do nothing, it is simple log only status;
            }
        }        
    }

    /**
     * Opens an error dialog on the UI thread. From any other thread, syncExec blocks the worker
     * until the dialog is closed.
     */
    private void reportToUserUserActivity(final MyFlexStatus status){
        final Runnable runnable = 
            new Runnable() {
            public void run() {
                ErrorDialog.openError(null, "Report to user", null, status);
            }
        };
        
        final  Display display = PlatformUI.getWorkbench().getDisplay();
        // On the UI thread the dialog runs directly rather than going through syncExec.
        if (Thread.currentThread() == display.getThread()){
            runnable.run();    
        }
        else{
            display.syncExec(runnable);
        }
    }

    /**
     * Same dialog path as user reporting, with a different title.
     */
    private void reportToVendorActivity(final MyFlexStatus status){
        final Runnable runnable = 
            new Runnable() {
            public void run() {
                ErrorDialog.openError(null, "Report to vendor", null, status);
            }
        };
        
        
        final Display display = PlatformUI.getWorkbench().getDisplay();
        if (Thread.currentThread() == display.getThread()){
            runnable.run();
        }
        else{
            display.syncExec(runnable);
        }
    }
    /**
     * A loggable status is logged whole. Otherwise each child is handled with LOG_ONLY, so nested
     * loggable statuses still reach the log; a childless status is not logged at all.
     */
    private void log(final MyFlexStatus status, final ILog log){
        if (status.isLoggable()){
            log.log(status);
        }
        else{
            final IStatus[] children = status.getChildren();
            if (children != null){
                for(int i = 0 ; i < children.length; i++){
                    final MyFlexStatus childStatus = MyFlexStatus.createFromStatus(this.capability, 0, children[i]);
                    if (childStatus != status){
                        this.handle(childStatus, FLAG_LOG_ONLY);        
                    }
                }
            }
            else{
                //Do nothing, it is simple report status;
            }
        }        
    }

    private void reportToUserSystemActivity(final MyFlexStatus status){
        for(int i = 0; i < this.resources.length; i++){
            try{
                final IMarker marker = resources[i].createMarker(IMarker.PROBLEM);
                marker.setAttribute(
                        IMarker.LINE_NUMBER, 
                        1);
                marker.setAttribute(
                        IMarker.SEVERITY, 
                        IMarker.SEVERITY_WARNING);
                marker.setAttribute(
                        IMarker.MESSAGE, 
                        status.getMessage());
                marker.setAttribute(
                        IMarker.TRANSIENT, 
                        true);
            }
            catch(CoreException coreException){
                // A marker failure on one resource is handled as a warning, and the loop continues
                // with the next resource.
                this.handle(
                    MyFlexStatus.createWarning(
                            this.plugin.getBundle().getSymbolicName(), 
                            this.capability, 
                            CoreCodes.CODE_WARNING_SYSTEM_OPERATION_MARKERS_NOT_SET, 
                            MessageFormat.format(
                                "Markers were not set properly after execution of system operation \"{0}\".", 
                                this.operationName), 
                    coreException.getStatus()), FLAG_REPORT_ALL);
                
            }
        }     
    }
    
    /**
     * Returns true at once when the capability is licensed. Otherwise it asks the user, may open
     * the license page, and checks the license again only if the user chose Yes.
     */
    private boolean checkLicense(SubMonitor monitor){

        final boolean result = 
                MyFlexLicenses.isCapabilityEnabled(this.capability.getCapabilityId());
        
        if (result == false){
            // Marks the monitor blocked while waiting for the user; the finally block clears it on
            // every exit.
            monitor.setBlocked(new Status(
                    Status.INFO, 
                    this.plugin.getBundle().getSymbolicName(), 
                    0, 
                    MessageFormat.format(  
                                "License for {0} absents: waiting user response..", 
                                this.capability.getCapabilityName()), 
                    null));
            try{
                // Single-element arrays let the anonymous Runnable write results that this thread
                // reads. The answer stays -1 if the dialog never records a choice.
                final int[] userAnswer = new int[] { -1 };
                final Display display = PlatformUI.getWorkbench().getDisplay();
                
                final boolean[] lock = new boolean[] { false };
                
                final Runnable runnable = new Runnable(){
                    public void run(){
                        try{
                            final Dialog dialog = new MessageDialog(
                                            display.getActiveShell(), 
                                            "License absents", 
                                            null, 
                                            MessageFormat.format(
                                                "License for {0} absents. Do you want to manage MyFlex licenses?", 
                                                capability.getCapabilityName()), 
                                                MessageDialog.WARNING, 
                                                new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 0 ){
                            };
                            // setBlockOnOpen makes open return only after the dialog closes. So
                            // the answer and any preference dialog are finished before the lock is
                            // released.
                            dialog.setBlockOnOpen(true);            
                            userAnswer[0] = dialog.open();
                            // Button index 0 is "Yes"
                            if (userAnswer[0] == 0){
                                final PreferenceDialog prefDialog = 
                                    PreferencesUtil.createPreferenceDialogOn(null, LICENSE_MANAGEMENT_PAGE, null, null);
                                prefDialog.open();                
                            }
                        }
                        finally{
                            // Released in finally so the waiting thread wakes even if a dialog
                            // throws.
                            synchronized(lock){
                                lock[0] = true;
                                lock.notifyAll();
                            }
                        }
                    }
                };
                
                // On the UI thread the dialogs run inline. Elsewhere they are queued with
                // asyncExec and this thread waits on the lock.
                if (Thread.currentThread() == display.getThread()){
                    runnable.run();
                }
                else{
                    display.asyncExec(runnable);
                    //Wait while user close license manager dialog.
                    synchronized(lock){
                        // Waits in one-second slices so a workbench shutdown ends the wait even
                        // without a notify. In that case userAnswer may still be -1, and the
                        // license check fails.
                        while(lock[0] != true && PlatformUI.getWorkbench().isClosing() != true){
                            try {
                                lock.wait(1000);
                            }
                            catch (InterruptedException e) {
                                // An interrupt ends the wait, and the answer is read as it stands.
                                lock[0] = true;//if thread was interrupted - then operation was canceled
                            }
                        }
                    }
                }
                
                // Only Yes leads to a second license check, since the user may have added a
                // license on the preference page. No, a closed dialog or an unanswered wait all
                // return false.
                if (userAnswer[0] == 0){
                    return MyFlexLicenses.isCapabilityEnabled(this.capability.getCapabilityId()); 
                }
                return false;
            }
            finally{
                monitor.clearBlocked();
            }
        }
        // In the licensed case the 5 license ticks are consumed here.
        monitor.done();
        return true;
    }
    
    /**
     * Refreshes each resource to full depth and splits the 15 ticks evenly: with 3 resources,
     * setWorkRemaining(3) gives each newChild(1) 5 ticks. The first failure or cancel ends the
     * loop and leaves the later resources unrefreshed.
     */
    private void refreshBeforeExit(final SubMonitor monitor){
        try {
            final int resourcesCount = this.resources.length; 
            monitor.setWorkRemaining(resourcesCount);
            for(int i = 0; i < resourcesCount; i++){
                this.resources[i].refreshLocal(IResource.DEPTH_INFINITE, monitor.newChild(1));
            }
        }
        catch (CoreException coreException) {
            // Refresh failures are reported under the common capability, not under this
            // operation's capability.
            this.handle(
                MyFlexStatus.createWarning(
                        this.plugin.getBundle().getSymbolicName(), 
                        MyFlex.CAPABILITY_COMMON, 
                        CoreCodes.CODE_WARNING_REFRESH_IN_EXECUTOR_CANCELLED, 
                        MessageFormat.format(
                            "Resources were not refreshed properly after execution of user operation \"{0}\".", 
                            this.operationName), 
                coreException.getStatus()), FLAG_REPORT_ALL);
        }
        catch(OperationCanceledException operationCanceledException){
            // Cancellation during refresh is wrapped as a CANCEL status and then reported as the
            // same refresh warning as a core failure.
            final IStatus status = 
                new Status(
                        IStatus.CANCEL, 
                        this.plugin.getBundle().getSymbolicName(), 
                        0, 
                        operationCanceledException.getMessage(), 
                        operationCanceledException);
            
            this.handle(
                MyFlexStatus.createWarning(
                    this.plugin.getBundle().getSymbolicName(), 
                    MyFlex.CAPABILITY_COMMON, 
                    CoreCodes.CODE_WARNING_REFRESH_IN_EXECUTOR_CANCELLED, 
                    MessageFormat.format(
                            "Resources were not refreshed properly after execution of user operation \"{0}\".", 
                        this.operationName), 
                    status), FLAG_REPORT_ALL);
            
        }
    }    
}
