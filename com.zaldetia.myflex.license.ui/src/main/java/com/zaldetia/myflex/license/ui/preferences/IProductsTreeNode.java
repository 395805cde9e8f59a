/*
 * Node of the products tree: navigation, display names, the licenses under it, and apply, revert
 * and restore-defaults of pending preference edits.
 */
package com.zaldetia.myflex.license.ui.preferences;

import java.util.List;

public interface IProductsTreeNode {
	
	IProductsTreeNode[] getChildren();
	
	IProductsTreeNode getParent();
	
	boolean hasChildren();
	
	String getName();
	
	String getDisplayName();
	
	String getProduct();
	
	void restoreDefaults();
	
	boolean applyToPreferences();

	void revertFromPreferences();
	
	List getLicenses();

	ILicenseNode[] getActiveLicenses();
}
