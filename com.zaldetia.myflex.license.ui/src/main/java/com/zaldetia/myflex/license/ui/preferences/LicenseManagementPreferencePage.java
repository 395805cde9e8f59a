/*
 * Builds a preference page with a product tree, a checkable license list and a read-only styled
 * details pane, and wires both viewers to one Mediator that reacts to selection and check events.
 * Selecting a product makes it the input of the license list, checks its active licenses and shows
 * its description; selecting a license shows its details and enables the remove button. Check
 * changes on licenses go to the license node, which records them in a LicenseChangesHolder reached
 * through the root node. The install and remove buttons change licenses, then discard pending
 * edits and rebuild the tree from a fresh root. On OK the pending changes are applied, and a
 * restart prompt appears if anything changed.
 */
package com.zaldetia.myflex.license.ui.preferences;

import com.zaldetia.myflex.licensemanagement.ILicense;
import com.zaldetia.myflex.licensemanagement.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * <p>
 * This preference page provides means to manage product licenses. The
 * products under license are shown in a tree; the licenses of the selected
 * product are shown in a check list where the checked entries are the active
 * licenses. Details of the selected product or license are shown below.
 * Licenses can be installed from a file or removed. When licenses change, the
 * user is prompted to restart the development environment.
 */
public class LicenseManagementPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	public static final String	PAGE_ID			= "com.zaldetia.myflex.license.ui.page";

	static final String			PRODUCTS_PROMPT	= "Products under license";

	static final String			LICENSES_PROMPT	= "Product licenses";

	static final String			INSTALL_LICENSE	= "Install License";

	static final String			REMOVE_LICENSE	= "Remove License";

	/**
	 * Shown in the details pane when no license is selected, when the product selection is
	 * cleared, and when the page is first built.
	 */
	static final String			NO_SELECTION	= "No license selected";

	/**
	 * Shown when no product is given or when the product's formatted description comes back null.
	 */
	static final String			NO_PRODUCT_DESCRIPTION	= "No product selected";

	// widgets
	private TreeViewer			productsTree;

	/**
	 * Check marks show active licenses; the input is the selected product node, or null when no
	 * product is selected.
	 */
	private CheckboxTableViewer	licensesList;

	private StyledText			detailsArea;

	// data
	private LicenseChangesHolder licenseChangesHolder;

	/**
	 * Created in contributeButtons; the Mediator enables it when a license is selected and
	 * disables it when the selection is cleared.
	 */
	private Button removeButton;

	private Button installButton;

	/**
	 * Created lazily by getMediator, so the tree, the list and the details area all share one
	 * instance.
	 */
	private Mediator		mediator;

	/**
	 * Invisible root of the product tree. It is replaced by a fresh root after each install or
	 * removal, and performOk and performDefaults act on whichever root is current.
	 */
	private IProductsTreeNode	rootProduct;

	/**
	 * Delegates the tree structure to the IProductsTreeNode elements. getElements forwards to
	 * getChildren, so the root passed as input supplies the top-level items and is not shown
	 * itself.
	 */
	private class ProductsTreeContents implements ITreeContentProvider {

		public Object[] getChildren(final Object parentElement) {
			return ((IProductsTreeNode)parentElement).getChildren();
		}

		public Object getParent(final Object element) {
			return ((IProductsTreeNode)element).getParent();
		}

		public boolean hasChildren(final Object element) {
			return ((IProductsTreeNode)element).hasChildren();
		}

		public Object[] getElements(final Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
		}

		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
		}

	}

	/**
	 * Supplies the license nodes of the input product, and adds itself as a check listener to
	 * whichever viewer it is attached to.
	 */
	private class LicensesListContents implements IStructuredContentProvider, ICheckStateListener {
		private CheckboxTableViewer	viewer;
		private IProductsTreeNode	product;


		public Object[] getElements(final Object inputElement) {
			// A null input, set when the product selection is cleared, yields an empty list.
			if (inputElement == null) {
				return new Object[0];
			}
			product = (IProductsTreeNode)inputElement;
			return product.getLicenses().toArray();
		}

		public void dispose() {
		}

		public void inputChanged(final Viewer newViewer, final Object oldInput, final Object newInput) {
			// Detaches from the previous viewer before switching, so the listener is not left on
			// an old viewer or added twice to the same one.
			if (viewer != null) {
				viewer.removeCheckStateListener(this);
			}
			
			viewer = (CheckboxTableViewer)newViewer;
			product = (IProductsTreeNode)newInput;
			
			if (viewer != null) {
				viewer.addCheckStateListener(this);
			}
		}

		public void checkStateChanged(final CheckStateChangedEvent event) {
		}
	}

	/**
	 * Single listener for both viewers. Selection events are routed by their source and check
	 * events by element type, which keeps the license list, its check marks and the details pane
	 * in step with the current selection.
	 */
	private class Mediator implements ISelectionChangedListener, ICheckStateListener {

		// set while a check state change is being handled, so that changes
		// made as a result of that handling are not processed again
		private boolean	respondingToUserSelection;

		/**
		 * The flag drops any check event that arrives while another is being handled; the finally
		 * blocks clear it even if the handling throws.
		 */
		public void checkStateChanged(final CheckStateChangedEvent event) {
			Object element = event.getElement();
			// A product element makes the current tree product be selected again, which resets the
			// list input, the check marks and the details from the node state.
			if (element instanceof IProductsTreeNode) {
				if (!respondingToUserSelection) {
					respondingToUserSelection = true;
					try {
						IStructuredSelection selection = (IStructuredSelection)getProductsTree().getSelection();
						if (!selection.isEmpty()) {
							selectProduct((IProductsTreeNode)selection.getFirstElement());
						}
					}
					finally {
						respondingToUserSelection = false;
					}
				}
			}
			else {
				// Any other element is cast to a license node and asked to record its new check
				// state.
				ILicenseNode node = (ILicenseNode)element;
				if (!respondingToUserSelection) {
					respondingToUserSelection = true;
					try {
						node.checkStateChanged(event);
					}
					finally {
						respondingToUserSelection = false;
					}
				}
			}
		}

		public void selectionChanged(final SelectionChangedEvent event) {
			IStructuredSelection selection = (IStructuredSelection)event.getSelection();
			// Both viewers share this listener, so the source of the event decides which handler
			// runs.
			if (event.getSource().equals(getProductsTree())) {
				handleProductSelection(selection);
			}
			else if (event.getSource().equals(getLicensesList())) {
				handleLicenseSelection(selection);
			}
		}

		private void handleProductSelection(final IStructuredSelection selection) {
			if (!selection.isEmpty()) {
				selectProduct((IProductsTreeNode)selection.getFirstElement());
			}
			else {
				// With no product selected the list input becomes null, which the content provider
				// turns into an empty list.
				getLicensesList().setInput(null);
				clearDetailsArea();
			}
		}

		/**
		 * Order matters: the input is set first so the list holds this product's nodes before
		 * their check marks are set, and the details are written last.
		 */
		private void selectProduct(final IProductsTreeNode product) {
			getLicensesList().setInput(product);
			selectLicenses(product);
			setDetails(product);
		}

		private void selectLicenses(final IProductsTreeNode productNode) {
			// Active state comes from the change holder, so edits not yet applied show again when
			// the product is selected again.
			getLicensesList().setCheckedElements(productNode.getActiveLicenses());
		}

		private void handleLicenseSelection(final IStructuredSelection selection) {
			if (!selection.isEmpty()) {
				setDetails((ILicenseNode)selection.getFirstElement());
				// Removing needs a selected license, so the button follows the license selection.
				removeButton.setEnabled(true);
			}
			else {
				clearDetailsArea();
				removeButton.setEnabled(false);
			}
		}

		void clearDetailsArea() {
			getDetailsArea().setText(NO_SELECTION);
		}

		private void setDetails(final IProductsTreeNode product) {
			// The formatter adds its style ranges to this list; the capacity of 32 is only an
			// initial size.
			List styles = new ArrayList(32);
			// A null product skips the formatter and shows NO_PRODUCT_DESCRIPTION with no styles.
			String description = product == null? null : DetailsHelper.formatProductDescription(product, styles);
			if(description == null) {
				description = NO_PRODUCT_DESCRIPTION;
			}
			getDetailsArea().setText(description);
			// Set after the text, because StyledText rejects style ranges that reach past the
			// current text length.
			getDetailsArea().setStyleRanges((StyleRange[])styles.toArray(new StyleRange[styles.size()]));
		}

		private void setDetails(final ILicenseNode license) {
			List styles = new ArrayList(32);
			String text = DetailsHelper.formatLicenseDescription(license, styles);
			getDetailsArea().setText(text);
			getDetailsArea().setStyleRanges((StyleRange[])styles.toArray(new StyleRange[styles.size()]));
		}

	}
		/**
		 * Set after a license is installed or removed; performOk combines it with the preference
		 * changes to decide on a restart prompt. Nothing on this page sets it back to false.
		 */
		private boolean licensesChanged = false;

	/*
	 * (non-Javadoc) Method declared on PreferencePage
	 */
	protected Control createContents(final Composite parent) {
		// composite to hold the preference page contents
		SashForm result = new SashForm(parent, SWT.VERTICAL);
		result.setFont(parent.getFont());
		// composite to hold the top part
		SashForm topPart = new SashForm(result, SWT.HORIZONTAL);

		// The two viewers sit side by side in the upper sash, and the details pane fills the lower
		// one.
		createProductsTree(topPart);
		createLicensesList(topPart);
		createDetailsArea(result);

		// Gives the upper viewers and the details pane equal shares of the height.
		result.setWeights(new int[] {50, 50});

		applyDialogFont(result);

		return result;
	}

	/**
	 * Lays out a prompt label above the tree with FormLayout, builds a root node and a new
	 * LicenseChangesHolder for it, then installs the label and content providers, the input, the
	 * Mediator as selection listener and a name sorter.
	 */
	private Control createProductsTree(final Composite parent) {
		Composite form = new Composite(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		form.setLayout(layout);

		Label prompt = new Label(form, SWT.NONE);
		prompt.setText(PRODUCTS_PROMPT);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		prompt.setLayoutData(data);
		productsTree = new TreeViewer(form);
		data = new FormData();
		// The tree is attached 4 pixels below the label and stretches to the other three edges of
		// the form.
		data.top = new FormAttachment(prompt, 4);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		productsTree.getControl().setLayoutData(data);

		rootProduct = ProductTreeNode.createRoot(productsTree);

		// The holder is created once per page and given to every later root as well, so installs,
		// removals and performOk all work on the same pending changes.
		licenseChangesHolder = new LicenseChangesHolder();
		((ProductTreeNode.RootNode)rootProduct).setLicenseChangesHolder(licenseChangesHolder);
		
		productsTree.setLabelProvider(new LabelProvider() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object
			 * )
			 */
			public String getText(final Object element) {
				return ((IProductsTreeNode)element).getDisplayName();
			}
		});

		productsTree.setContentProvider(new ProductsTreeContents());

		// The root is the input, so its children, one per licensed product, become the top-level
		// items.
		productsTree.setInput(rootProduct);

		productsTree.addSelectionChangedListener(getMediator());

		productsTree.setSorter(new ViewerSorter() {

			// Compares product names ignoring case; for example "alpha" sorts before "Beta".
			public int compare(final Viewer viewer, final Object e1, final Object e2) {
				String name1 = ((IProductsTreeNode)e1).getName();
				String name2 = ((IProductsTreeNode)e2).getName();
				return name1.compareToIgnoreCase(name2);
			}

		});
		// Returns the tree control itself rather than the surrounding form; createContents does
		// not use the returned value.
		return productsTree.getTree();
	}

	private Control createLicensesList(final Composite parent) {
		Composite form = new Composite(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		form.setLayout(layout);

		Label prompt = new Label(form, SWT.NONE);
		prompt.setText(LICENSES_PROMPT);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		prompt.setLayoutData(data);
		// newCheckList makes a single-column table with a check box on each row.
		licensesList = CheckboxTableViewer.newCheckList(form, SWT.BORDER | SWT.CHECK);
		data = new FormData();
		data.top = new FormAttachment(prompt, 4);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		licensesList.getControl().setLayoutData(data);
		
		licensesList.setContentProvider(new LicensesListContents());
		
		
		licensesList.setLabelProvider(new LabelProvider() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object
			 * )
			 */
			public String getText(final Object element) {
				return ((ILicenseNode)element).getName();
			}
		});

		// The default sorter orders rows by their label text, which is the license id.
		licensesList.setSorter(new ViewerSorter());
		// The Mediator receives both check and selection events from the list.
		licensesList.addCheckStateListener(getMediator());
		licensesList.addSelectionChangedListener(getMediator());

		return licensesList.getControl();
	}

	private Control createDetailsArea(final Composite parent) {
		detailsArea = new StyledText(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY | SWT.WRAP);
		// detailsArea must be assigned first, because clearDetailsArea writes into it.
		getMediator().clearDetailsArea();
		return detailsArea;
	}

	private TreeViewer getProductsTree() {
		return productsTree;
	}

	private CheckboxTableViewer getLicensesList() {
		return licensesList;
	}

	private StyledText getDetailsArea() {
		return detailsArea;
	}

	private Mediator getMediator() {
		if (mediator == null) {
			mediator = new Mediator();
		}
		return mediator;
	}

	private void promptEclipseRestart() {
		LicenseFileUtil.promptEclipseRestart(this.getShell());
	}

	/**
	 * Applies the pending changes through the root. The non-short-circuit OR evaluates both flags,
	 * and the page always reports success; failures inside the root's apply are shown there as
	 * messages.
	 */
	public boolean performOk() {
		boolean preferencesChanged = rootProduct.applyToPreferences();

		if (preferencesChanged | licensesChanged) {
			promptEclipseRestart();
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// Reverts the holder and the tree nodes to their defaults, then refreshes the list so its
		// rows match.
		rootProduct.restoreDefaults();
		licensesList.refresh();

		// The input is null when no product is selected, so check marks are reset only when a
		// product is the input.
		Object input = licensesList.getInput();
		if (input instanceof IProductsTreeNode) {
			licensesList.setCheckedElements(((IProductsTreeNode)input).getActiveLicenses());
		}

		super.performDefaults();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(final IWorkbench workbench) {
	}

	/**
	 * Returns the product id of the first selected tree node, or null when nothing is selected.
	 */
	private String getCurrentProductSelection() {
		IStructuredSelection selection = (IStructuredSelection)getProductsTree().getSelection();
		if (selection.isEmpty()) {
			return null;
		}
		return ((IProductsTreeNode)selection.getFirstElement()).getProduct();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#contributeButtons(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void contributeButtons(final Composite parent) {
		super.contributeButtons(parent);
		
		installButton = new Button(parent, SWT.PUSH);
		installButton.setText(INSTALL_LICENSE);
		installButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				String fileName = dialog.open();
				// the dialog was cancelled
				if (fileName == null) {
					return;
				}
				File file = new File(fileName);
				// An existing file is loaded; after that, pending check edits are discarded and
				// the tree is rebuilt so it shows the new set of licenses.
				if (file.exists()) {
					try {
						LicenseFileUtil.loadFromFile(file);
						licenseChangesHolder.revert();
						// A fresh root reads the product list again, and the shared holder is
						// reattached so later check edits still go to it.
						rootProduct = ProductTreeNode.createRoot(productsTree);
						((ProductTreeNode.RootNode)rootProduct).setLicenseChangesHolder(licenseChangesHolder);
						productsTree.setInput(rootProduct);
						licensesList.refresh();
						licensesChanged = true;
					}
					catch (CoreException ce) {
						CoreExceptionMessageUtil.showMessage(LicenseManagementPreferencePage.this.getShell(), ce);
					}
				}
				else {
					// A missing file is reported through an error status, not an exception.
					IStatus status = new Status(IStatus.ERROR, "com.zaldetia.myflex.license.ui", 0, "License file \"" + fileName + "\" not found.", null);
					CoreExceptionMessageUtil.showMessage(LicenseManagementPreferencePage.this.getShell(), status);
				}
			}
		});
		
		removeButton = new Button(parent, SWT.PUSH);
		removeButton.setText(REMOVE_LICENSE);
		removeButton.addSelectionListener(new SelectionAdapter() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(final SelectionEvent e) {
				// Nothing happens when no license node is selected or when the node carries no
				// license.
				ILicenseNode licenseNode = (ILicenseNode)((IStructuredSelection)licensesList.getSelection()).getFirstElement();
				if(licenseNode == null) {
					return;
				}
				
				ILicense license = licenseNode.getLicense();
				if(license == null) {
					return;
				}
				
				MessageBox ask = new MessageBox(LicenseManagementPreferencePage.this.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				ask.setText("Are you sure?");
				ask.setMessage("License \"" + licenseNode.getName() + "\" for product \"" + licenseNode.getProduct().getDisplayName() + "\" will be removed.");
				if(ask.open() == SWT.YES) {
					try {
						// The product attribute may hold several ids separated by commas; for
						// example "a, b" gives the tokens "a" and " b", trimmed to "b", and the
						// license is removed under each product.
						String products = license.getAttribute("__license__product");
						if (products == null) {
							products = license.getAttribute("__license____actual_product__");
						}
						// Copies of the license under each product are matched by their signature
						// attribute rather than by object identity.
						String signature = license.getAttribute("__signature__");
						StringTokenizer st = new StringTokenizer(products, ",");
						while(st.hasMoreTokens()) {
							List licenses = LicenseManager.getInstance().getLicenses(st.nextToken().trim());
							ILicense newActiveLicense = null;
							boolean active = false;
							// Every license of the product is checked. Those with a matching
							// signature are removed, and whether they were active is remembered;
							// the first one that does not match becomes the candidate to take
							// over.
							for (Iterator it = licenses.iterator(); it.hasNext();) {
								ILicense productLicense = (ILicense)it.next();
								if (signature.equals(productLicense.getAttribute("__signature__"))) {
									active = LicenseManager.getInstance().isLicenseActive(productLicense);
									LicenseManager.getInstance().removeLicense(productLicense);
								}
								else if(newActiveLicense == null) {
									newActiveLicense = productLicense;
								}
							}
							// If the removed license was active, activation moves to the first
							// remaining one; for example, with licenses X, Y and Z where the
							// active Y is removed, X becomes active.
							if (active && newActiveLicense != null) {
								LicenseManager.getInstance().setLicenseActive(newActiveLicense, true);
							}
						}
						// As after an install, pending edits are discarded and the tree is rebuilt
						// from a new root.
						licenseChangesHolder.revert();
						rootProduct = ProductTreeNode.createRoot(productsTree);
						((ProductTreeNode.RootNode)rootProduct).setLicenseChangesHolder(licenseChangesHolder);
						productsTree.setInput(rootProduct);
						licensesList.refresh();
						licensesChanged = true;
					}
					catch (IOException ex) {
						// An IOException from the removal steps is wrapped in a CoreException so
						// the shared message helper can show it.
						CoreExceptionMessageUtil.showMessage(LicenseManagementPreferencePage.this.getShell(), 
								new CoreException(new Status(IStatus.ERROR, "com.zaldetia.myflex.license.ui", 0, "Error while saving licenses", ex)));
					}
					
				}
			}
			
		});
		((GridLayout)parent.getLayout()).numColumns += 2;
	}

}
