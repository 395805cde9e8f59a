package com.zaldetia.myflex.common.ui.blocks;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.wst.common.project.facet.ui.IFacetWizardPage;
import org.eclipse.wst.common.project.facet.ui.IWizardContext;

/**
 * Page made of blocks of field editors over the forms of a {@link FormsCollection}: a preference page
 * and a facet wizard page, whose configuration object is that collection. Field editors write their
 * values to the forms as they change; the forms' validation sets the page's message and completion.
 */
public abstract class MyFlexPage extends FieldEditorPreferencePage implements IFacetWizardPage {

	private final String pageName;

	private FormsCollection formsCollection;

	private IWizard wizard;

	private IWizardPage previousPage;

	private final Form.ValidationListener validationListener = new Form.ValidationListener() {
		public void validationPerformed(Form.ValidationEvent event) {
			if (Display.getCurrent() == null) {
				// validated outside the page, e.g. while the wizard's work runs
				return;
			}
			// An error clears the warning text and a warning clears the error text; only an error
			// makes the page invalid.
			final boolean error = event.getMessageType() == Form.ValidationEvent.TYPE_ERROR;
			setErrorMessage(error ? event.getMessage() : null);
			setMessage(event.getMessageType() == Form.ValidationEvent.TYPE_WARNING ? event.getMessage() : null, WARNING);
			setValid(!error);
			// The container's buttons and message are refreshed only once it shows a page.
			if (wizard != null && wizard.getContainer() != null && wizard.getContainer().getCurrentPage() != null) {
				wizard.getContainer().updateButtons();
				wizard.getContainer().updateMessage();
			}
		}
	};

	public MyFlexPage(String pageName, String title, int style) {
		super(title, style);
		this.pageName = pageName;
	}

	/**
	 * Adds the field editors of the block in a group titled with the block's title.
	 */
	protected void addBlock(FieldEditorsBlock<?> block) {
		final Group group = new Group(getFieldEditorParent(), SWT.NONE);
		group.setText(block.getTitle());
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		block.injectParent(group);
		for (FieldEditor fieldEditor : block.createFieldEditors()) {
			addField(fieldEditor);
		}
	}

	protected <T> Form<T> getForm(Class<T> dataType) {
		return getFormsCollection().getForm(dataType);
	}

	/**
	 * Creates a private collection when no config was set, so the page still has forms and a store
	 * when it is used as a plain preference page.
	 */
	private FormsCollection getFormsCollection() {
		if (formsCollection == null) {
			setConfig(new FormsCollection());
		}
		return formsCollection;
	}

	protected IPreferenceStore doGetPreferenceStore() {
		return getFormsCollection().getPreferenceStore();
	}

	/**
	 * Validates after the field editors exist, so the page opens with the current message and
	 * completion state.
	 */
	protected Control createContents(Composite parent) {
		final Control result = super.createContents(parent);
		getFormsCollection().validate();
		return result;
	}

	/**
	 * Every value change is stored at once, so the forms see the new value and revalidate while
	 * the user types rather than only on OK.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if (FieldEditor.VALUE.equals(event.getProperty())) {
			((FieldEditor) event.getSource()).store();
		}
	}

	/**
	 * Unsubscribes so the collection, which may outlive the page, stops calling back into a
	 * disposed page.
	 */
	public void dispose() {
		if (formsCollection != null) {
			formsCollection.removeValidationListener(validationListener);
		}
		super.dispose();
	}

	/**
	 * The config must be a FormsCollection, or a ClassCastException is thrown.
	 */
	public void setConfig(Object config) {
		formsCollection = (FormsCollection) config;
		formsCollection.addValidationListener(validationListener);
	}

	public void setWizardContext(IWizardContext context) {
		// the page needs nothing of the wizard but the wizard itself
	}

	/**
	 * performOk stores every field editor's value into the shared preference store.
	 */
	public void transferStateToConfig() {
		performOk();
	}

	public String getName() {
		return pageName;
	}

	public IWizard getWizard() {
		return wizard;
	}

	public void setWizard(IWizard wizard) {
		this.wizard = wizard;
	}

	public IWizardPage getPreviousPage() {
		// With no page set explicitly, the wizard decides which page is previous.
		if (previousPage == null && wizard != null) {
			return wizard.getPreviousPage(this);
		}
		return previousPage;
	}

	public void setPreviousPage(IWizardPage page) {
		previousPage = page;
	}

	public IWizardPage getNextPage() {
		return wizard == null ? null : wizard.getNextPage(this);
	}

	public boolean canFlipToNextPage() {
		return isPageComplete() && getNextPage() != null;
	}

	/**
	 * Completion follows the validity set by the validation listener.
	 */
	public boolean isPageComplete() {
		return isValid();
	}
}
