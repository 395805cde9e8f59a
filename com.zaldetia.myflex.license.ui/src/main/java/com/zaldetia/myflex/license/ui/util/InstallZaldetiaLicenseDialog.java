/*
 * License dialog with Yes, No and Request License buttons. Request License opens the product page
 * in the external browser and leaves the dialog open. Yes and No keep the parent's close
 * behaviour.
 */
package com.zaldetia.myflex.license.ui.util;

import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class InstallZaldetiaLicenseDialog extends InstallLicenseDialog {

	private static final String[] BUTTONS = { IDialogConstants.YES_LABEL,
			IDialogConstants.NO_LABEL, "Request License" };

	private static final String downloadLink = "http://product.example/";

	public InstallZaldetiaLicenseDialog(Shell parentShell, final String dialogTitle,
			final String dialogMessage) {
		super(parentShell, dialogTitle, dialogMessage);
		// Yes keeps index 0, so close() treats it as the parent's OK.
		setButtonLabels(BUTTONS);
	}

	@Override
	protected void buttonPressed(int id) {
		// Button ids are label indexes, so only id 2, Request License, reaches the browser branch.
		if (id != 1 && id != 0) {
			try {
				PlatformUI.getWorkbench().getBrowserSupport()
						.getExternalBrowser().openURL(new URL(downloadLink));
			} catch (Exception e) {
				// IGNORE
			}
		} else {
			super.buttonPressed(id);
		}
	}
}
