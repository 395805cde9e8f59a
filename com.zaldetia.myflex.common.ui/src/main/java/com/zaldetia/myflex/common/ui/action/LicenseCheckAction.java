/*
 * Base for workbench object actions: run checks licenseCheck, hands off to the subclass's doRun,
 * and reports any failure in the subclass's plugin log and in an error dialog on the current
 * display's active shell.
 */
package com.zaldetia.myflex.common.ui.action;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public abstract class LicenseCheckAction implements IObjectActionDelegate
{
	public final void run(IAction action)
	{
		if (! licenseCheck())
			return;
		try
		{
			doRun(action);
		} catch (CoreException cex)
		{
			// A CoreException already carries its own status, so that status is logged and shown
			// as is.
			getPlugin().getLog().log(cex.getStatus());
			ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Error", cex.getMessage(), cex.getStatus());
		} catch (Throwable th)
		{
			String message = "Internal error: " + th.getMessage(); 
			// Any other throwable is wrapped in an ERROR status with code 1 under the plugin's
			// bundle name, with the throwable kept as its cause.
			IStatus status = new Status(IStatus.ERROR,
					getPlugin().getBundle().getSymbolicName(),
					1,
					message,
					th); 
			getPlugin().getLog().log(status);

			ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Error", 
					message, status); 
		}
	} 

	protected final boolean licenseCheck()
	{
		return true;
	}

	public abstract void doRun(IAction action) throws CoreException;

	public void selectionChanged(IAction action, ISelection selection)
	{
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
	}
	
	protected abstract Plugin getPlugin(); 
}
