/*
 * Reduces a product's active licenses to one license-state level and notifies per-product
 * listeners of it. getInstance creates the single helper and, in init, subscribes to the
 * LicenseManager and computes a first state for every known product. Each activation or
 * deactivation event maps the product to its key, collects the active licenses, rates each with
 * checkLicenseState and combines the ratings through mergeStates. The listener map is shared
 * between registration and notification, and every access to it holds its own lock.
 */
package com.zaldetia.myflex.licensemanagement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class LicenseHelper {
	/**
	 * Parses the expired_date attribute; a day parses to local midnight at the start of that day.
	 */
	private static final SimpleDateFormat EXPIRATION_DATE_FORMAT = new SimpleDateFormat(
			"dd.MM.yyyy");
	private static final String EXPIRED_DATE = "expired_date";

	private static LicenseHelper instance;

	/**
	 * Maps a product name to a HashSet of its ProductLicenseListener instances, so adding the same
	 * listener twice stores it once.
	 */
	private final Map listeners = new HashMap();

	public interface ProductLicenseListener {
		void licenseUpdate(String product, int isLicensed);
	}

	private LicenseHelper() {
	}

	public static LicenseHelper getInstance() {
		if (instance == null) {
			instance = new LicenseHelper();
			instance.init();
		}
		return instance;
	}

	public void addListener(String product, ProductLicenseListener listener) {
		synchronized (listeners) {
			Collection productListeners = (Collection) listeners.get(product);
			if (productListeners == null) {
				productListeners = new HashSet();
				listeners.put(product, productListeners);
			}
			productListeners.add(listener);
		}
	}

	public void removeListener(String product, ProductLicenseListener listener) {
		synchronized (listeners) {
			Collection productListeners = (Collection) listeners.get(product);
			if (productListeners != null) {
				productListeners.remove(listener);
			}
		}
	}

	private void init() {
		getLicenseManager().addLicenseListener(new LicenseListener() {
            public void licenseAdded(String product, ILicense license) {
            }
            public void licenseRemoved(String product, ILicense license) {
            }
            public void license(String string, ILicense ril) {
            }
            // Only activation changes trigger a recomputation; added and removed events are
            // ignored here.
            public void licenseActivated(String product, ILicense license) {
				onProductChanged(product);
			}
			public void licenseDisactivated(String product, ILicense license) {
				onProductChanged(product);
			}
		}, false);
		for (Iterator i = getLicenseManager().getProducts().iterator(); i.hasNext();) {
			String product = (String) i.next();
			onProductChanged(product);
		}
	}

	/**
	 * Returns an empty array when the manager has no list for the product, otherwise only the
	 * licenses the manager reports as active.
	 */
	public  ILicense [] getActiveLicenses(String product) {
		LicenseManager manager = getLicenseManager();
		List result = new ArrayList();
		List list = manager.getLicenses(product);
		if (list == null) {
			return new ILicense [0];
		}
		for (Iterator i = list.iterator(); i.hasNext();) {
			ILicense l = (ILicense) i.next();
			if (manager.isLicenseActive(l)) {
				result.add(l);
			}
		}
		return (ILicense[]) result.toArray(new ILicense [result.size()]);
	}
	
	public int checkLicenseState(String key) {
		ILicense [] licenses = getActiveLicenses(key);
		// With no active licenses the result stays NONE; one EXPIRED and one DEVELOPER license
		// merge to DEVELOPER.
		int result = NONE;
		for(int i = 0; i < licenses.length; i++) {
			result = mergeStates(result, checkLicenseState(licenses[i]));
		}
		return result;
	}
	
	/**
	 * Picks the higher-ranked state, END_USER over DEVELOPER over LICENSED over EXPIRED over NONE;
	 * for the five constants this equals the larger number, so mergeStates(EXPIRED, LICENSED)
	 * gives LICENSED.
	 */
	public static int mergeStates(int state1, int state2) {
		if (state1 == END_USER || state2 == END_USER) {
			return END_USER;
		}
		if (state1 == DEVELOPER || state2 == DEVELOPER) {
			return DEVELOPER;
		}
		if (state1 == LICENSED || state2 == LICENSED) {
			return LICENSED;
		}
		if (state1 == EXPIRED || state2 == EXPIRED) {
			return EXPIRED;
		}
		return NONE;
	}
	
	public static int checkLicenseState(ILicense license) {
		if (license == null) {
			return NONE;
		}
        Date now = new Date();
        Date expiraton_date = null;
        String expiredDate = license.getAttribute(EXPIRED_DATE);
        if (expiredDate != null) {
        	try {
				expiraton_date = EXPIRATION_DATE_FORMAT.parse(expiredDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }
		// Expiry starts at the parsed midnight, so a license counts as expired for the whole of
		// its stated day.
		if (expiraton_date != null
				&& now.compareTo(expiraton_date) >= 0) {
			return EXPIRED;
		}
		String key = calcProductKey(license.getProduct());

		// Every product other than the mapped key is rated LICENSED without looking at the id.
		if(! key.equals("com.zaldetia.flexbi")) {
			return LICENSED;
		}
		String id = license.getId();
		// Only the exact substrings "dev" or "Dev" mark a developer license; an id of "DEV" or a
		// null id gives END_USER.
		if (id != null && (id.indexOf("dev") >= 0 || id.indexOf("Dev") >= 0)) {
			return DEVELOPER;
		}
		
		return END_USER;
	}
	/**
	 * Ordered ranks used by mergeStates; a higher number wins.
	 */
	public static final int NONE = 0;
	public static final int EXPIRED = 1;
	public static final int LICENSED = 2;
	public static final int DEVELOPER = 3;
	public static final int END_USER = 4;
	
	/**
	 * Null becomes the empty string; names with the prefix collapse onto one shared key, and other
	 * names pass through unchanged.
	 */
	public static String calcProductKey(String product) {
		if(product == null) return ""; 
		if (product.startsWith("ClearBI")) {
			return "com.zaldetia.flexbi";
		}
		return product;
	}
	public static String calcProductKey(ILicense license) {
		String product = license.getProduct();
		return calcProductKey(product);
	}
	
	
	private void onProductChanged(String product) {
		String key = calcProductKey(product);
		int state = checkLicenseState(key);
		// The state is computed for the mapped key but delivered to listeners registered under the
		// product name as received.
		fireLicenseStateChanged(product, state);
	}

	private void fireLicenseStateChanged(String product, int state) {
		ProductLicenseListener[] productListeners;
		synchronized (listeners) {
			Collection listenersCollection = (Collection) listeners.get(product);
			if (listenersCollection == null || listenersCollection.isEmpty()) {
				return;
			}
			// Listeners are copied under the lock and called outside it, so a callback may add or
			// remove listeners without altering the collection being iterated or holding other
			// threads on the lock.
			productListeners =  (ProductLicenseListener[]) listenersCollection.toArray(new ProductLicenseListener [listenersCollection.size()]);
		}
		for(int i = 0; i < productListeners.length; i++) {
			productListeners[i].licenseUpdate(product, state);
		}
	}

	private LicenseManager getLicenseManager() {
		return LicenseManager.getInstance();
	}

}
