/*
 * Base for tree nodes that group other nodes under one product name: children are built once, on
 * first access, through createChildren, and the apply, revert and restore-defaults operations are
 * passed down to every child.
 */
package com.zaldetia.myflex.license.ui.preferences;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;

public abstract class AbstractProductTreeNode implements IProductsTreeNode {

	private final TreeViewer tree;
	private final String product;
	private final IProductsTreeNode parent;
	private IProductsTreeNode[] children;

	protected AbstractProductTreeNode(TreeViewer tree, String product, IProductsTreeNode parent) {
		this.tree = tree;
		this.product = product;
		this.parent = parent;
	}
	
	public final TreeViewer getTree() {
		return tree;
	}
	
	/**
	 * Must return a non-null list whose elements are IProductsTreeNode instances, since
	 * initChildren copies it into an array of that type.
	 */
	protected abstract List createChildren();
	
	/**
	 * The array is cached after the first call, so later changes to what createChildren would
	 * return are not seen.
	 */
	private void initChildren() {
		if (children == null) {
			List l = createChildren();
			children = (IProductsTreeNode[]) l.toArray(new IProductsTreeNode[l.size()]);
		}
	}
	
	public boolean applyToPreferences() {
		IProductsTreeNode[] ch = getChildren();
		boolean result = false;
		for (int i = 0; i < ch.length; i++) {
			// The non-short-circuit |= makes every child apply its changes even after an earlier
			// child has already reported true.
			result |= ch[i].applyToPreferences();					
		}
		return result;
	}
	
	public void revertFromPreferences() {
		IProductsTreeNode[] ch = getChildren();
		for (int i = 0; i < ch.length; i++) {
			ch[i].revertFromPreferences();					
		}
	}

	public boolean hasChildren() {
		if (getChildren().length > 0) {
			return true;
		}
		return false;
	}

	public IProductsTreeNode[] getChildren() {
		initChildren();
		return children;
	}

	public String getName() {
		return product;
	}
	
	public String getDisplayName() {
		return getName();
	}

	public IProductsTreeNode getParent() {
		return parent;
	}

	public String getProduct() {
		return product;
	}
	
	public ILicenseNode[] getActiveLicenses() {
		return new ILicenseNode[0];
	}

	public void restoreDefaults() {
		IProductsTreeNode[] ch = getChildren();
		for (int i = 0; i < ch.length; i++) {
			ch[i].restoreDefaults();					
		}		
	}
}
