/*
 * Builds the nodes behind the products view: a root whose children are one ProductTreeNode per
 * product id from LicenseManager, with each product a leaf. A product wraps its licenses in
 * LicenseNodes the first time getLicenses runs and caches them in insertion order, so the same
 * node objects are reused and can be looked up by license. The root holds the
 * LicenseChangesHolder, which product and license nodes find by walking up their parents. When
 * applying, the root applies the holder's changes and then the base class's; when restoring
 * defaults, it reverts the holder first.
 */
package com.zaldetia.myflex.license.ui.preferences;

import com.zaldetia.myflex.licensemanagement.ILicense;
import com.zaldetia.myflex.licensemanagement.LicenseManager;
import com.zaldetia.myflex.util.Features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.update.core.IFeature;

/**
 * <p>
 * A products tree node representing a single licensed product. It keeps a
 * LicenseNode for each license of the product, as reported by the
 * LicenseManager.
 */
public class ProductTreeNode extends AbstractProductTreeNode {

	protected ProductTreeNode(final TreeViewer tree, final String product, final IProductsTreeNode parent) {
		super(tree, product, parent);
	}
	
	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.license.ui.preferences.AbstractProductTreeNode#createChildren()
	 */
	protected List createChildren() {
		// Products are leaves; their licenses appear in the separate list, not as tree children.
		return Collections.EMPTY_LIST;
	}
	

	/**
	 * Maps each license to its node. It is null until getLicenses first runs and is not rebuilt
	 * afterwards, so seeing new licenses needs a new root.
	 */
	private Map		licenseToNode;
	
	public List getLicenses() {
		if (licenseToNode == null) {
			licenseToNode = new LinkedHashMap();
			for (ListIterator iter = LicenseManager.getInstance().getLicenses(getProduct()).listIterator(); iter.hasNext();) {
				ILicense next = (ILicense)iter.next();
				licenseToNode.put(next, new LicenseNode(next, this));
			}
		}
		// A new list is returned on each call, but the node objects inside it are the cached ones.
		List result = new ArrayList();
		result.addAll(licenseToNode.values());
		return result;
	}
	
	public static IProductsTreeNode createRoot(final TreeViewer tree) {
		IProductsTreeNode result = new RootNode(tree);
		// The root loads its state from preferences before it is returned; the caller attaches the
		// holder afterwards.
		result.revertFromPreferences();
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.license.ui.preferences.IProductsTreeNode#getActiveLicenses()
	 */
	public ILicenseNode[] getActiveLicenses() {
		List result = new ArrayList();
		for(Iterator it = getLicenses().iterator(); it.hasNext(); ) {
			ILicenseNode node = (ILicenseNode)it.next();
			// Activity is read through the holder, so pending edits count.
			if(node.isActive()) {
				result.add(node);
			}
		}
		return (ILicenseNode[])result.toArray(new ILicenseNode[result.size()]);
	}
	
	/**
	 * Needs getLicenses to have filled the map first; a license that is not in the map gives null.
	 */
	ILicenseNode getLicenseNode(ILicense license) {
		return (ILicenseNode)licenseToNode.get(license);
	}
	
	LicenseChangesHolder getLicenseChangesHolder() {
		// Walks up the parents to the nearest RootNode, and returns null if there is none.
		for(IProductsTreeNode parent = getParent(); parent != null; parent = parent.getParent()) {
			if(parent instanceof ProductTreeNode.RootNode) {
				return ((ProductTreeNode.RootNode)parent).licenseChangesHolder;
			}
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.zaldetia.myflex.license.ui.preferences.AbstractProductTreeNode#getDisplayName()
	 */
	public String getDisplayName() {
		String productId = getProduct();
		// Looks for a feature with the product id, first with the true flag and then with false;
		// if neither is found, the raw id is shown.
		IFeature feature = Features.getFeature(productId, true);
		if(feature == null) {
			feature = Features.getFeature(productId, false);
		}
		return feature == null? productId : feature.getLabel();
	}

	static class RootNode extends AbstractProductTreeNode {
		private LicenseChangesHolder licenseChangesHolder;
		protected RootNode(final TreeViewer tree) {
			super(tree, null, null);
		}

		/* (non-Javadoc)
		 * @see com.zaldetia.myflex.license.ui.preferences.AbstractProductTreeNode#createChildren()
		 */
		protected List createChildren() {
			List result = new ArrayList();
			for (ListIterator iter = LicenseManager.getInstance().getProducts().listIterator(); iter.hasNext();) {
				String next = (String)iter.next();
				// Adds one child per product id, in LicenseManager's order; the viewer's sorter
				// then orders them by name.
				result.add(new ProductTreeNode(this.getTree(), next, this));
			}
			return result;
		}
		
		public List getLicenses() {
			return Collections.EMPTY_LIST;
		}
		
		void setLicenseChangesHolder(final LicenseChangesHolder licenseChangesHolder) {
			this.licenseChangesHolder = licenseChangesHolder;
		}
		
		/* (non-Javadoc)
		 * @see com.zaldetia.myflex.license.ui.preferences.AbstractProductTreeNode#applyToPreferences()
		 */
		public boolean applyToPreferences() {
			boolean result = false;
			try {
				// Holder changes are applied first. A CoreException is shown to the user and
				// counts as no change, and the base class's apply still runs.
				result |= licenseChangesHolder.apply();
			}
			catch (CoreException e) {
				CoreExceptionMessageUtil.showMessage(getTree().getControl().getShell(), e);
			}
			return result | super.applyToPreferences();
		}
		
		public void restoreDefaults() {
			// Pending check edits are dropped before the base class restores its own defaults.
			licenseChangesHolder.revert();
			super.restoreDefaults();
		}
	}
}
