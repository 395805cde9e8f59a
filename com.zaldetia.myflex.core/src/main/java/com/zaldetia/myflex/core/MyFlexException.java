/*
 * Checked exception whose Eclipse status is a MyFlexStatus failure built from the plug-in id,
 * capability, local code and message. The overloads differ only in how the cause enters that
 * status. A Throwable is passed on whole, while a CoreException or MyFlexRuntimeException
 * contributes only its status, as a child, so the resulting status carries no exception.
 */
package com.zaldetia.myflex.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

import com.zaldetia.myflex.core.MyFlex.Capability;

public class MyFlexException extends CoreException {

    private static final long serialVersionUID = 2332336636650048613L;

    public MyFlexException(String pluginId, Capability capability, int localStatusCode, String message, Throwable cause) {
        super(MyFlexStatus.createFailure(pluginId, capability, localStatusCode, message, cause));
    }

    /**
     * The cause must not be null, because its status is read at once; a MyFlexException argument
     * also resolves to this overload.
     */
    public MyFlexException(String pluginId, Capability capability, int localStatusCode, String message, CoreException cause) {
        super(MyFlexStatus.createFailure(pluginId, capability, localStatusCode, message, cause.getStatus()));
    }

    public MyFlexException(String pluginId, Capability capability, int localStatusCode, String message, MyFlexRuntimeException cause) {
        super(MyFlexStatus.createFailure(pluginId, capability, localStatusCode, message, cause.getStatus()));
    }

    public MyFlexException(String pluginId, Capability capability, int localStatusCode, String message, IStatus cause) {
        super(MyFlexStatus.createFailure(pluginId, capability, localStatusCode, message, cause));
    }

}
