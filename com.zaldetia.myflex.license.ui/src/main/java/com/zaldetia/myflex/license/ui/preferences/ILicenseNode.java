/*
 * One license row of the products tree, tying a license to its product node and reacting to
 * checkbox changes.
 */
package com.zaldetia.myflex.license.ui.preferences;

import com.zaldetia.myflex.licensemanagement.ILicense;

import org.eclipse.jface.viewers.CheckStateChangedEvent;

public interface ILicenseNode {
	
	String getName();
	
	ILicense getLicense();
	
	IProductsTreeNode getProduct();

	void checkStateChanged(CheckStateChangedEvent event);

	boolean isActive();
}
