/*
 * Extends the Eclipse Status with a capability, a local code and three flags: whether to show the
 * status to the user, whether to report it to the vendor, and whether to log it. Every instance
 * comes from the static factories, and all of them end in createCustomStatus. That method turns a
 * cause carrying an Eclipse status, whether directly or deeper in its cause chain, into child
 * statuses before it calls the private constructor. The constructor replaces a null plugin id,
 * message or capability with a default, and records a null id or capability as an extra error
 * child instead of failing.
 */
package com.zaldetia.myflex.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.zaldetia.myflex.core.MyFlex.Capability;

public class MyFlexStatus extends Status implements IStatus {

    private final Capability  capability;
    private final int           localStatusCode;
    /**
     * Filled by the constructor's children argument and by internal_add_failure. It is initialised
     * at its declaration, so it already exists when the constructor body runs the checks that add
     * to it.
     */
    private final List<IStatus> children = new ArrayList<IStatus>(0);
    private final boolean       reportToUser;
    private final boolean       reportToVendor;
    private final boolean       loggable;

    
    private MyFlexStatus(int severity, String pluginId, String message, Capability capability, int localStatusCode, IStatus[] children, Throwable cause, boolean reportToUser,
            boolean reportToVendor, boolean loggable) {
        // The code is computed from the capability argument before the null fallback, so a null
        // capability gives code 0 even though getCapability later returns CAPABILITY_COMMON;
        // otherwise the code is base plus local, for example 500 + 13 = 513 for CAPABILITY_LOG4FX.
        super(severity, pluginId != null ? pluginId : "com.zaldetia.myflex.core", internal_check_code(capability, localStatusCode), internal_check_message(message, severity), cause);
        // Called only for its side effect of adding an error child when pluginId is null; the
        // default id has already gone to the superclass.
        internal_check_pluginId(pluginId);
        this.capability = internal_check_capability(capability);
        this.localStatusCode = localStatusCode;
        this.reportToUser = reportToUser;
        this.reportToVendor = reportToVendor;
        this.loggable = loggable;

        // Null entries are skipped, and any construction-failure children added above stay ahead
        // of the given ones.
        if (children != null) {

            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    this.children.add(children[i]);
                }
            }
        }
    }

    private String internal_check_pluginId(String pluginId) {
        if (pluginId == null) {
            pluginId = "com.zaldetia.myflex.core";
            internal_add_failure("pluginId was null");
        }
        return pluginId;
    }

    /**
     * A null message is replaced by a text chosen by severity, with a generic text for an
     * unrecognised severity.
     */
    private static String internal_check_message(String message, int severity) {
        if (message == null) {
            switch (severity) {
                case IStatus.CANCEL:
                    message = "Operation canceled";
                    break;
                case IStatus.ERROR:
                    message = "Error occured";
                    break;
                case IStatus.INFO:
                    message = "Information";
                    break;
                case IStatus.OK:
                    message = "Operation performed";
                    break;
                case IStatus.WARNING:
                    message = "Warning";
                    break;
                default:
                    message = "Status Unknown";
            }
        }
        return message;
    }

    private static int internal_check_code(Capability capability, int localStatusCode) {
        if (capability == null) {
            return 0;
        }
        return capability.getBaseStatusCode() + localStatusCode;
    }

    private Capability internal_check_capability(Capability capability) {
        if (capability == null) {
            capability = MyFlex.CAPABILITY_COMMON;
            internal_add_failure("capability was null");
        }
        return capability;
    }

    private void internal_add_failure(String message) {
        // The child is built with a non-null plugin id and capability, so its own construction
        // never calls back here. It carries code 100 + 7 = 107, is marked for both user and
        // vendor, and is loggable.
        children.add(new MyFlexStatus(IStatus.ERROR, "com.zaldetia.myflex.core", message, MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_STATUS_CONSTRUCTION_PARAMETER, null, null, true, true, true));
    }

    
    /**
     * Walks the cause chain starting below throwable itself and converts the status of the first
     * CoreException found. The walk ends at the end of the chain or at a cause that returns itself
     * from getCause, and the method returns null if no CoreException is found.
     */
    private static MyFlexStatus searchForStatusAsCause(Throwable throwable, Capability capability, int localStatusCode) {
        if(throwable == null) {
            return null;
        }
        
        Throwable tempCause = throwable;
        Throwable tempCauseOfCause = tempCause.getCause();
        while (tempCauseOfCause != null && tempCauseOfCause != tempCause) {
            if(tempCauseOfCause instanceof CoreException) {
                IStatus status = ((CoreException) tempCauseOfCause).getStatus();
                return createFromStatus(capability, localStatusCode, status);
            }
            tempCause = tempCauseOfCause;
            tempCauseOfCause = tempCause.getCause();
        }
        return null;
    }
    
    public static MyFlexStatus createCustomStatus(int severity, String pluginId, String message, Capability capability, int localStatusCode, IStatus[] children, Throwable cause,
            boolean reportToUser, boolean reportToVendor, boolean loggable) {
        
        List<IStatus> tempStatuses = new ArrayList<IStatus>(0);
        // For a RuntimeException that wraps a CoreException, the wrapped status becomes the first
        // child here, while the RuntimeException stays the cause of the new status.
        MyFlexStatus myFlexStatusAsCause = searchForStatusAsCause(cause, capability, localStatusCode);
        if(myFlexStatusAsCause != null) {
            tempStatuses.add(myFlexStatusAsCause);
        }
        if(children != null) {
            for (int i = 0; i < children.length; i++) {
                if(children[i] != null) {
                    tempStatuses.add(children[i]);
                }
            }
        }
        
        // A cause that carries a status is replaced by that status, added as the last child, and
        // the call repeats with a null cause, so the result holds no exception. On the repeat, no
        // cause is found, so it goes straight to the constructor.
        if(cause instanceof CoreException) {
            IStatus status = ((CoreException) cause).getStatus();
            tempStatuses.add(status);
            return createCustomStatus(severity, pluginId, message, capability, localStatusCode, tempStatuses.toArray(new IStatus[tempStatuses.size()]), null, reportToUser, reportToVendor, loggable);
        }
        
        // MyFlexRuntimeException is not a CoreException, so it needs its own branch to get the
        // same treatment.
        if(cause instanceof MyFlexRuntimeException) {
            IStatus status = ((MyFlexRuntimeException) cause).getStatus();
            tempStatuses.add(status);
            return createCustomStatus(severity, pluginId, message, capability, localStatusCode, tempStatuses.toArray(new IStatus[tempStatuses.size()]), null, reportToUser, reportToVendor, loggable);
        }
        
        return new MyFlexStatus(severity, pluginId, message, capability, localStatusCode, tempStatuses.toArray(new IStatus[tempStatuses.size()]), cause, reportToUser, reportToVendor, loggable);
    }
    
    /**
     * The status must be non-null. A MyFlexStatus is returned unchanged, and capability and
     * localStatusCode are then ignored; any other status is rebuilt with flags derived from its
     * exception and severity.
     */
    public static MyFlexStatus createFromStatus(Capability capability, int localStatusCode, IStatus status) {

        if (status instanceof MyFlexStatus) {
            return (MyFlexStatus) status;
        }

        Throwable exception = status.getException();
        int severity = status.getSeverity();

        boolean reportToUser = false;
        boolean reportToVendor = false;
        boolean loggable = true;

        // For example, a WARNING carrying an IOException gives reportToUser true, reportToVendor
        // false and loggable true; an OK status with no exception gives all three false.
        if (exception instanceof Error || exception instanceof RuntimeException) {
            reportToVendor = true;
        }
        if (exception != null || severity == IStatus.ERROR) {
            reportToUser = true;
        }

        if (severity == IStatus.OK && exception == null) {
            loggable = false;
        }

        // The original children and exception pass through createCustomStatus, so a status carried
        // by the exception, or deeper in its chain, becomes a further child.
        return createCustomStatus(severity, status.getPlugin(), status.getMessage(), capability, localStatusCode, status.getChildren(), exception, reportToUser, reportToVendor, loggable);
    }

    public static MyFlexStatus createFailure(String pluginId, Capability capability, int localStatusCode, String message, Throwable cause) {
        // reportToVendor is true for runtime exceptions, for Errors and for a null cause, since
        // null is not an instance of Exception; an IOException gives false, a NullPointerException
        // true.
        return createCustomStatus(IStatus.ERROR, pluginId, message, capability, localStatusCode, null, cause, true, cause instanceof RuntimeException || !(cause instanceof Exception), true);
    }

    public static MyFlexStatus createFailure(String pluginId, Capability capability, int localStatusCode, String message, IStatus cause) {
        // A null cause becomes a null array entry, which createCustomStatus skips, leaving an
        // error status with no children.
        return createFailure(pluginId, capability, localStatusCode, message, new IStatus[] { cause });
    }

    public static MyFlexStatus createFailure(String pluginId, Capability capability, int localStatusCode, String message, IStatus[] causes) {
        // Failures built from statuses are not flagged for the vendor, whatever flags their child
        // statuses hold.
        return createCustomStatus(IStatus.ERROR, pluginId, message, capability, localStatusCode, causes, null, true, false, true);
    }

    public static MyFlexStatus createWarning(String pluginId, Capability capability, int localStatusCode, String message, Throwable cause) {
        // Only a cause that is an Error marks the warning for the user.
        return createCustomStatus(IStatus.WARNING, pluginId, message, capability, localStatusCode, null, cause, cause instanceof Error, false, true);
    }

    public static MyFlexStatus createWarning(String pluginId, Capability capability, int localStatusCode, String message, IStatus cause) {
        return createCustomStatus(IStatus.WARNING, pluginId, message, capability, localStatusCode, new IStatus[] { cause }, null, false, false, true);
    }

    public static MyFlexStatus createInfo(String pluginId, Capability capability, int localStatusCode, String message) {
        return createCustomStatus(IStatus.INFO, pluginId, message, capability, localStatusCode, null, null, false, false, true);
    }    

    public static MyFlexStatus createOk(String pluginId, Capability capability) {
        // Unlike the other createOk variants, this one uses local code 0 and marks the status as
        // not loggable.
        return createCustomStatus(IStatus.OK, pluginId, "Operation succeeded", capability, 0, null, null, false, false, false);
    }
    

    public static MyFlexStatus createOk(String pluginId, Capability capability, int localStatusCode) {
        return createCustomStatus(IStatus.OK, pluginId, "Operation succeeded", capability, localStatusCode, null, null, false, false, true);
    }

    public static MyFlexStatus createOk(String pluginId, Capability capability, String message, int localStatusCode) {
        return createCustomStatus(IStatus.OK, pluginId, message, capability, localStatusCode, null, null, false, false, true);
    }

    public static MyFlexStatus createOk(String pluginId, Capability capability, String message, int localStatusCode, boolean reportToUser) {
        return createCustomStatus(IStatus.OK, pluginId, message, capability, localStatusCode, null, null, reportToUser, false, true);
    }

    public static MyFlexStatus createCancel(String pluginId, Capability capability) {
        // Every createCancel variant is loggable and is not flagged for the vendor; only the
        // variants that take a reportToUser parameter can mark a cancel for the user.
        return createCustomStatus(IStatus.CANCEL, pluginId, "Operation canceled", capability, 0, null, null, false, false, true);
    }

    public static MyFlexStatus createCancel(String pluginId, Capability capability, int localStatusCode) {
        return createCustomStatus(IStatus.CANCEL, pluginId, "Operation canceled", capability, localStatusCode, null, null, false, false, true);
    }

    public static MyFlexStatus createCancel(String pluginId, Capability capability, String message, int localStatusCode) {
        return createCustomStatus(IStatus.CANCEL, pluginId, message, capability, localStatusCode, null, null, false, false, true);
    }

    public static MyFlexStatus createCancel(String pluginId, Capability capability, int localStatusCode, boolean reportToUser) {
        return createCustomStatus(IStatus.CANCEL, pluginId, "Operation canceled", capability, localStatusCode, null, null, reportToUser, false, true);
    }

    public static MyFlexStatus createCancel(String pluginId, Capability capability, String message, int localStatusCode, boolean reportToUser) {
        return createCustomStatus(IStatus.CANCEL, pluginId, message, capability, localStatusCode, null, null, reportToUser, false, true);
    }

    public static MyFlexStatus createCancel(String pluginId, Capability capability, String message, int localStatusCode, Throwable cause, boolean reportToUser) {
        // The cause goes through createCustomStatus like any other, so a CoreException cause is
        // turned into a child and does not remain the exception.
        return createCustomStatus(IStatus.CANCEL, pluginId, message, capability, localStatusCode, null, cause, reportToUser, false, true);
    }

    public Capability getCapability() {
        return capability;
    }

    public int getLocalStatusCode() {
        return localStatusCode;
    }

    public boolean isReportToUser() {
        return reportToUser;
    }

    public boolean isReportToVendor() {
        return reportToVendor;
    }

    public boolean isLoggable() {
        return loggable;
    }

    /**
     * Returns a fresh array built from the list, so callers cannot change this status's children
     * through it.
     */
    public IStatus[] getChildren() {
        return children.toArray(new IStatus[children.size()]);
    }
    
    /**
     * Also true when the only children are the errors added for a null plugin id or capability.
     */
    public boolean isMultiStatus() {
        return !children.isEmpty();
    }

}
