/*
 * Builds a one-column composite holding a link. The link says the license for one capability is
 * missing, and clicking it opens the License Management preference page. Only the capability's
 * name is read, when createControl runs.
 */
package com.zaldetia.myflex.license.ui.util;

import com.zaldetia.myflex.core.MyFlex;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Shows absents license message with link to preference page
 */
public final class LicenseWarningBlock {

	private final MyFlex.Capability capability;

	public LicenseWarningBlock(final MyFlex.Capability capability) {
		this.capability = capability;
	}

	public Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		final GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.FILL_HORIZONTAL);
		composite.setLayoutData(data);

		// The shell is captured here so the listener can later parent the preference dialog on it.
		final Shell shell = composite.getShell();

		// MessageFormat puts the capability name at {0}, and the <a> tags mark the clickable part
		// of the Link text.
		final String warningMessage = MessageFormat
				.format("License for \"{0}\" absents. Please, install license from <a>License Management</a> preference page.",
						capability.getCapabilityName());

		// Add a Link for Install a License
		Link link = new Link(composite, SWT.NONE);
		link.setText(warningMessage);
		link.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The two nulls pass no list of displayed page ids and no page data.
				PreferencesUtil.createPreferenceDialogOn(shell,
						"com.zaldetia.myflex.license.ui.page", null, null).open();
			}
		});
		link.setToolTipText("Open License Management page");

		// The link fills the width and grabs extra horizontal space but not vertical.
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData.widthHint = 150; // Keeps the link from consuming all available width
		link.setLayoutData(gridData);

		// The composite and its link get the dialog font.
		Dialog.applyDialogFont(composite);
		return composite;
	}
}
