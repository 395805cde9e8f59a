/*
 * Shows the message of a status, or of the status carried by a CoreException, in an error message
 * box; only getMessage is used, so child statuses and the exception are not shown.
 */
package com.zaldetia.myflex.license.ui.preferences;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CoreExceptionMessageUtil {

	public static void showMessage(Shell shell, CoreException e) {
		showMessage(shell, e.getStatus());
	}
	
	public static void showMessage(Shell shell, IStatus status) {
		MessageBox mb = new MessageBox(shell, SWT.YES | SWT.ICON_ERROR);
		mb.setMessage(status.getMessage());
		mb.open();		
	}
}
