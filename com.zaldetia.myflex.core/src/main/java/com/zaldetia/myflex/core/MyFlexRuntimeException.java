/*
 * Unchecked counterpart of MyFlexException. Each public constructor builds an error MyFlexStatus
 * and hands it to the private constructor, which keeps the status and derives the exception
 * message from it. Callers read the status back through getStatus.
 */
package com.zaldetia.myflex.core;

import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

import com.zaldetia.myflex.core.MyFlex.Capability;

public class MyFlexRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 2332336636650048614L;

    /**
     * Assigned once, in the private constructor, which every public constructor goes through.
     */
    private IStatus           status;

    private MyFlexRuntimeException(IStatus status) {
        // MessageFormat formats the integer code with the locale's number format, so code 1007
        // (1000 + 7) reads as "1,007" in an English locale.
        super(MessageFormat.format("Unexpected error occured in plug-in {2}. Error code: {0}. Please, report this message to vendor. Details: {1}", status.getCode(), status.getMessage(), status.getPlugin()));
        this.status = status;

    }

    public MyFlexRuntimeException(String pluginId, Capability capability, int localStatusCode, String message, Throwable cause) {
        this(MyFlexStatus.createFailure(pluginId, capability, localStatusCode, message, cause));

    }

    /**
     * Only the cause's status is used, and super receives just a message, so getCause returns
     * null; a null cause throws when getStatus is called on it.
     */
    public MyFlexRuntimeException(String pluginId, Capability capability, int localStatusCode, String message, CoreException cause) {
        this(MyFlexStatus.createFailure(pluginId, capability, localStatusCode, message, cause.getStatus()));

    }

    public MyFlexRuntimeException(String pluginId, Capability capability, int localStatusCode, String message, MyFlexRuntimeException cause) {
        this(MyFlexStatus.createFailure(pluginId, capability, localStatusCode, message, cause.getStatus()));

    }

    public MyFlexRuntimeException(String pluginId, Capability capability, int localStatusCode, String message, IStatus cause) {
        this(MyFlexStatus.createFailure(pluginId, capability, localStatusCode, message, cause));
    }

    public final IStatus getStatus() {
        return status;
    }

}
