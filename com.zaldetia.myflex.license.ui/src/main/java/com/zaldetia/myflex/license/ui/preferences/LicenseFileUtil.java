/*
 * Installs licenses read from a file into the LicenseManager and turns each failure into a
 * CoreException with a message for the user; it also offers a workbench restart so the changes
 * take effect.
 */
package com.zaldetia.myflex.license.ui.preferences;

import com.zaldetia.myflex.license.ui.internal.Activator;
import com.zaldetia.myflex.licensemanagement.ILicense;
import com.zaldetia.myflex.licensemanagement.LicenseManager;
import com.zaldetia.myflex.licensemanagement.LicenseValidationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class LicenseFileUtil {

	public static void loadFromFile(File file) throws CoreException {
		try {
			// A null result is reported with the same message as a LicenseValidationException.
			ILicense licenses[] = LicenseManager.getInstance().loadLicense(file);
			if (licenses == null) {
				throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "License cannot be verified", null));
			}
			// New licenses supplied! Deactivate old ones!
			for (int i = 0; i < licenses.length; i++)					
			{
				ILicense l = licenses[i];
				// The product's license list is fetched before the new license is added; the
				// equals check below keeps the new license from being deactivated either way.
				List lst = LicenseManager.getInstance().getLicenses(l.getProduct());
				LicenseManager.getInstance().addLicense(l);
				LicenseManager.getInstance().setLicenseActive(l, true);
				if (lst != null)
				{
					for (Iterator it1 = lst.iterator(); it1.hasNext();) {
						ILicense old = (ILicense) it1.next();
						// Other active licenses of the same product are switched off, so if the
						// file holds several licenses for one product, the last one loaded stays
						// active.
						if (!old.equals(l))
						{
							if (LicenseManager.getInstance().isLicenseActive(old)) {
								LicenseManager.getInstance().setLicenseActive(old, false);
							}
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one, because FileNotFoundException is
			// its subclass and would otherwise be unreachable.
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "License not found", e));
		} catch (SignatureException e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "Error with license key signature", e));
		} catch (LicenseValidationException e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "License cannot be verified", e));
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, "I/O Error while accessing licenses", e));
		} catch (IllegalStateException e) {
			// The exception's own message is passed through as the status text.
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, 0, e.getMessage(), e));
		}
	}
	
	public static void promptEclipseRestart(Shell shell) {
		MessageDialog d = new MessageDialog(shell, "License management", 
				null, 
				"You will need to restart the workbench for the changes to take effect. Would you like to restart now?", 
				MessageDialog.QUESTION, 
				new String[] { 
					IDialogConstants.YES_LABEL, 
					IDialogConstants.NO_LABEL 
				}, 0
		);
		
		// open returns the index of the pressed button, so only Yes, index 0 and also the default
		// button, restarts the workbench.
		if (d.open() == 0)
		{
			PlatformUI.getWorkbench().restart();
		}
	}
}
