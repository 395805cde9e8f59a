/*
 * Wraps one license of one product for the license list, and reads and writes its active flag
 * through the LicenseChangesHolder of the owning product node. Checking a license marks it active
 * and unchecks every other license of the same product id that the holder reports active.
 * Unchecking is undone as long as the holder still reports the license active.
 */
package com.zaldetia.myflex.license.ui.preferences;

import com.zaldetia.myflex.licensemanagement.ILicense;
import com.zaldetia.myflex.licensemanagement.LicenseManager;

import java.util.Iterator;

import org.eclipse.jface.viewers.CheckStateChangedEvent;

public class LicenseNode implements ILicenseNode {
		private final ILicense			license;

		private final IProductsTreeNode	product;

		public LicenseNode(final ILicense license, final IProductsTreeNode product) {
			this.license = license;
			this.product = product;
		}

		/* (non-Javadoc)
		 * @see com.zaldetia.myflex.license.ui.preferences.ILicenseNode#checkStateChanged(org.eclipse.jface.viewers.CheckStateChangedEvent)
		 */
		public void checkStateChanged(CheckStateChangedEvent event) {
			boolean active = event.getChecked();
			String productId = license.getProduct();
			// The owning node must be a ProductTreeNode; its holder is found on the root above it.
			LicenseChangesHolder holder = ((ProductTreeNode)product).getLicenseChangesHolder();
			if (active) {
				holder.setActive(productId, license, active);
				// deactivate all other licenses (if they were active)
				for(Iterator it = LicenseManager.getInstance().getLicenses(productId).iterator(); it.hasNext(); ) {
					ILicense aLicense = (ILicense)it.next();
					// Uses the holder's pending state, so licenses activated but not yet applied
					// are turned off too, and their rows are unchecked.
					if(!aLicense.equals(license) && holder.isActive(aLicense.getProduct(), aLicense)) {
						holder.setActive(aLicense.getProduct(), aLicense, false);
						ILicenseNode licenseNode = ((ProductTreeNode)product).getLicenseNode(aLicense);
						event.getCheckable().setChecked(licenseNode, false);
					}
				}
			}
			
			// Unchecking never updates the holder, so the license stays active there and its check
			// mark is put back; a new check is compared with the holder in the same way.
			boolean actual = holder.isActive(productId, license);
			if(active != actual) { // can't switch current license "off"
				event.getCheckable().setChecked(this, actual);
			}
			
		}

		/* (non-Javadoc)
		 * @see com.zaldetia.myflex.license.ui.preferences.ILicenseNode#getName()
		 */
		public String getName() {
			// A license with a null id is shown with an empty label.
			String id = license.getId();
			return id != null ? id : "";
		}

		/* (non-Javadoc)
		 * @see com.zaldetia.myflex.license.ui.preferences.ILicenseNode#getProduct()
		 */
		public IProductsTreeNode getProduct() {
			return product;
		}

		/* (non-Javadoc)
		 * @see com.zaldetia.myflex.license.ui.preferences.ILicenseNode#isActive()
		 */
		public boolean isActive() {
			return ((ProductTreeNode)product).getLicenseChangesHolder().isActive(license.getProduct(), license);
		}

		/* (non-Javadoc)
		 * @see com.zaldetia.myflex.license.ui.preferences.ILicenseNode#getLicense()
		 */
		public ILicense getLicense() {
			return license;
		}
	}
