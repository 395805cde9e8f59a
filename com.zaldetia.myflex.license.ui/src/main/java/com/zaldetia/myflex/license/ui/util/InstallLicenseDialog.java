/*
 * Warning dialog that, once closed with OK, asks for a license file, loads it and prompts an
 * Eclipse restart. Cancelling, picking no existing file, or a failed load instead restarts the
 * workbench. The file chooser opens after super.close(), so the warning is already gone when it
 * appears.
 */
package com.zaldetia.myflex.license.ui.util;

import com.zaldetia.myflex.license.ui.preferences.CoreExceptionMessageUtil;
import com.zaldetia.myflex.license.ui.preferences.LicenseFileUtil;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class InstallLicenseDialog extends MessageDialog {

	private static final String[] BUTTONS = { IDialogConstants.OK_LABEL,
			IDialogConstants.CANCEL_LABEL, };

	private Shell parentShell;

	public InstallLicenseDialog(final Shell parentShell, final String dialogTitle,
			final String dialogMessage) {
		super(parentShell, // Use this window as parent if possible
				dialogTitle, null, // No 'title' image
				dialogMessage, MessageDialog.WARNING, BUTTONS, 0); // Use the default 'Ok' button
		this.parentShell = parentShell;
	}

	@Override
	public boolean close() {
		boolean result = super.close();
		// The return code is the pressed button's index, so 0 means OK and any other code,
		// including Cancel, counts as a bad license.
		boolean isLicenseBad = getReturnCode() != 0;

		String fileName = null;
		if (!isLicenseBad) {
			final FileDialog dialog = new FileDialog(getParentShell(),
					SWT.OPEN);
			fileName = dialog.open();
			// A null name means the file chooser was cancelled.
			File file = (fileName == null) ? null : new File(fileName);
			isLicenseBad = (file == null || !file.exists());
			if (!isLicenseBad) {
				try {
					LicenseFileUtil.loadFromFile(file);
					LicenseFileUtil.promptEclipseRestart(getShell());
				} catch (CoreException ce) {
					// The error is shown first, then the flag triggers the workbench restart
					// below.
					CoreExceptionMessageUtil.showMessage(parentShell, ce);
					isLicenseBad = true;
				}
			}
		}
		if (isLicenseBad) {
			final IWorkbench workbench = PlatformUI.getWorkbench();
			workbench.restart();
		}
		return result;
	}
}
