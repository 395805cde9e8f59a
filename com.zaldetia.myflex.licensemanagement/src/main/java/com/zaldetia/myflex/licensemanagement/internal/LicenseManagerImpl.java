/*
 * Keeps one process-wide registry of signed licenses grouped by product, filled from a
 * LicenseStore when the instance is created. init must run once before instance() will return it,
 * and its load step decodes each stored record, checks the record's signature with PublicKey and
 * adds the resulting licenses without writing them back. Adding a license, removing one or
 * changing the activation of a managed one updates the map under its lock, calls save to rewrite
 * the whole store, and then notifies listeners outside that lock. Activation is kept as a hidden
 * attribute on the license itself. Listeners sit in a set that is copied before each notification.
 */
package com.zaldetia.myflex.licensemanagement.internal;

import com.zaldetia.myflex.licensemanagement.ILicense;
import com.zaldetia.myflex.licensemanagement.LicenseHelper;
import com.zaldetia.myflex.licensemanagement.LicenseListener;
import com.zaldetia.myflex.licensemanagement.LicenseManager;
import com.zaldetia.myflex.licensemanagement.LicenseValidationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;

public final class LicenseManagerImpl extends LicenseManager {
	private static LicenseManagerImpl instance;
	/**
	 * Names that isLicenseAttributeVisible reports as hidden: validate reads the first,
	 * isLicenseActive reads the second, and loadLicense(byte[]) sets the third.
	 */
	private static final Set HIDDEN_ATTRIBUTES = new HashSet();

	static{
		HIDDEN_ATTRIBUTES.add("__signature__");
		HIDDEN_ATTRIBUTES.add("__license____active__");
		HIDDEN_ATTRIBUTES.add("__license____actual_product__");
	}
	
	private final Set listeners;
	/**
	 * Maps the value of license.getProduct() to the licenses under it. The map is also the lock
	 * around every read or write of these lists and around save.
	 */
	private Map productToLicense;
	private final PublicKey publicKey;
	private final LicenseStore licenseStore;

	private LicenseManagerImpl(PublicKey publicKey, LicenseStore licenseStore)
		throws SignatureException, LicenseValidationException, IOException {
		this.publicKey = publicKey;
		this.licenseStore = licenseStore;
		this.productToLicense = new HashMap();
		listeners = new HashSet();
		// load runs inside the constructor, so a stored record that fails validation makes init
		// throw and leaves instance null.
		load();
	}

	public static void init(LicenseStore licenseStore)
		throws SignatureException, LicenseValidationException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		// A second call throws until destroy clears the instance.
		if (instance != null) {
			throw new UnsupportedOperationException("LicenseManager cannot be initialized twice.");
		}
		instance = new LicenseManagerImpl(new PublicKey(), licenseStore);
	}

	public static void destroy() {
		instance = null;
	}

	public static LicenseManagerImpl instance() {
		if (instance == null) {
			throw new IllegalStateException("LicenseManager was not initialized. Ensure bundle is started.");
		}
		return instance;
	}

	@Override
	public void addLicenseListener(LicenseListener listener, boolean fireInitial) {
 		List licenses; 
		synchronized (listeners) {
			// Only a listener that was not already registered gets a snapshot, so adding the same
			// listener again sends nothing. The initial events are sent after the lock is
			// released.
			if (listeners.add(listener)) {
				licenses = getLicenses();
			} else {
				licenses = null;
			}
		}
		if (fireInitial && licenses != null && !licenses.isEmpty()) {
			fireInitialLicenses(listener, licenses);
		}
	}

	@Override
	public void removeLicenseListener(LicenseListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void addLicense(ILicense license) throws IOException {
		addLicense(license, true);
	}

	@Override
	public void removeLicense(ILicense license) throws IOException {
		// lock product structure for iteration
		synchronized (productToLicense) {
			// Every list is scanned because the same license may be listed under more than one
			// key. A list left empty is dropped, so getProducts reports only products that still
			// have licenses.
			for (Iterator entries = productToLicense.entrySet().iterator(); entries.hasNext();) {
				Map.Entry entry = (Map.Entry) entries.next();
				List licensesList = (List) entry.getValue();
				for (Iterator licenses = licensesList.iterator(); licenses.hasNext();) {
					ILicense productLicense = (ILicense) licenses.next();
					if (productLicense.equals(license)) {
						licenses.remove();
					}
				}
				if (licensesList.isEmpty()) {
					entries.remove();
				}
			}
			save();
		}

		// The attribute on the passed license is untouched by removal, so an active license gets a
		// deactivated event before the removed event.
		if (isLicenseActive(license)) {
			fireLicenseDisactivated(license);
		}
		fireLicenseRemoved(license);
	}

	@Override
	public void setLicenseActive(ILicense license, boolean active) throws IOException {
		// When the flag already matches, nothing is saved and no event is sent.
		if (isLicenseActive(license) == active) {
			return;
		}
		((ILicenseInternal) license).setAttribute("__license____active__", active ? "true" : "false");
		boolean managedLicense;
		synchronized (productToLicense) {
			managedLicense = isLicenseManaged(license);
			if (managedLicense) {
				save();
			}
		}
		if (managedLicense) {
		  if (active) {
			  fireLicenseActivated(license);
		  } else {
			  fireLicenseDisactivated(license);
		  }
		}
	}

	private boolean isLicenseManaged(ILicense license) {
		Collection licenses = (Collection) productToLicense.get(license.getProduct());
		if (licenses == null) {
			return false;
		}
		if (licenses.contains(license)) {
			return true;
		}
		return false;
	}

	
	
	/**
	 * Returns the first active license in the list order for the product, or null when the product
	 * is unknown or none of its licenses is active.
	 */
	public ILicense getActiveLicense(String productId) {
		List licenses = getLicenses(productId);
		if(licenses == null){
			return null;
		}
		for (Iterator it = licenses.iterator(); it.hasNext();) {
			ILicense license = (ILicense) it.next();
			if (isLicenseActive(license)) {
				return license;
			}
		}
		return null;
	}
	
	@Override
	public List getLicenses() {
		// Collecting into a set lists a license once even when it sits under several products. The
		// returned order follows HashSet iteration, not insertion order.
		Set result = new HashSet();
		synchronized (productToLicense) {
			for (Iterator licenseLists = productToLicense.values().iterator(); licenseLists.hasNext();) {
				List licensesList = (List) licenseLists.next();
				for (Iterator licenses = licensesList.iterator(); licenses.hasNext();) {
					ILicense license = (ILicense) licenses.next();
					if (!result.contains(license)) {
						result.add(license);
					}
				}
			}
		}
		return new ArrayList(result);
	}

	@Override
	public List getLicenses(String productId) {
		List result;
		synchronized (productToLicense) {
			result = (List) productToLicense.get(LicenseHelper.calcProductKey(productId));
		}
		// Returns a copy, so callers cannot change the managed list. An unknown product gives
		// null, not an empty list.
		return result != null ? new ArrayList(result) : null;
	}

	@Override
	public List getProducts() {
		List result = new ArrayList();
		synchronized (productToLicense){
			result.addAll(productToLicense.keySet());
		}
		return result;
	}

	@Override
	public boolean isLicenseActive(ILicense license) {
		// Only the exact string "true" counts as active, so a license without the attribute is
		// inactive.
		return "true".equals(license.getAttribute("__license____active__"));
	}

	public boolean isLicenseAttributeVisible(String attribute){
		return !HIDDEN_ATTRIBUTES.contains(attribute);
	}
	
	public ILicense[] loadLicense(byte[] base64) throws SignatureException, LicenseValidationException {
		List licenses = new ArrayList();
		byte[] data = Base64.decodeBase64(base64);
		Properties properties = Util.byteArrayAsProperties(data);
		ILicense license = new LicenseImpl(properties);
		// The signature covers the whole record, before it is split by product.
		if (!validate(license)) {
			throw new LicenseValidationException(license);
		}
		String actualProduct = properties.getProperty("__license____actual_product__");
		// A record that already names its actual product is returned as a single license.
		if(actualProduct != null){
			// Actual product is set, so licence already prepared
			return new ILicense[]{ license };
		}
		// Otherwise one license is made per comma-separated product. For example, "a, b" gives two
		// licenses whose actual product is "a" and "b", each built after the attribute is set to
		// its token.
		String products = properties.getProperty("__license__product");
		for(StringTokenizer st = new StringTokenizer(products, ","); st.hasMoreTokens();) {
			String token = st.nextToken().trim();
			properties.put("__license____actual_product__", token);
			ILicense result = new LicenseImpl(properties);
			licenses.add(result);
		}
		return (ILicense[])licenses.toArray(new ILicense[licenses.size()]);
	}

	@Override
	public ILicense[] loadLicense(File file) throws SignatureException, LicenseValidationException, FileNotFoundException, IOException {
		return loadLicense(new FileInputStream(file));
	}

	public ILicense[] loadLicense(InputStream is) throws SignatureException, LicenseValidationException, IOException {
		try {
			// Makes a single read of at most 65536 bytes and decodes only the bytes returned. An
			// empty stream gives null. The finally block closes the stream in every case,
			// including the one opened by loadLicense(File).
			byte[] buf = new byte[65536];
			int length = is.read(buf);
			if (length == -1) {
				return null;
			}
			byte[] base64 = new byte[length];
			System.arraycopy(buf, 0, base64, 0, length);
			return loadLicense(base64);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean validate(ILicense license) throws SignatureException {
		String signature64 = license.getAttribute("__signature__");
		byte[] signature = null;
		// A license without a signature attribute is invalid. Otherwise its Base64 signature is
		// checked against getLicenseData.
		if (signature64 != null) {
			try {
				signature = Base64.decodeBase64(signature64.getBytes("ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
			}
			byte[] licenseeInfo = license.getLicenseData();
			return publicKey.verifySignature(licenseeInfo, signature);
		}
		return false;
	}

	/**
	 * Sends license for each entry and licenseActivated for the active ones. Unlike the fire
	 * methods, an exception thrown by the listener is not caught here and reaches the caller of
	 * addLicenseListener.
	 */
	private void fireInitialLicenses(LicenseListener listener, List licenses) {
		for (Iterator i = licenses.iterator(); i.hasNext();) {
			ILicense l = (ILicense) i.next();
			listener.license(l.getProduct(), l);
			if (isLicenseActive(l)) {
				listener.licenseActivated(l.getProduct(), l);
			}
		}
	}

	private void fireLicenseAdded(ILicense l) {
		LicenseListener[] listeners = getListeners();
		if (listeners == null) {
			return;
		}
		for (int i = 0; i < listeners.length; i++) {
			try {
				listeners[i].licenseAdded(l.getProduct(), l);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	private void fireLicenseRemoved(ILicense l) {
		LicenseListener[] listeners = getListeners();
		if (listeners == null) {
			return;
		}
		for (int i = 0; i < listeners.length; i++) {
			try {
				listeners[i].licenseRemoved(l.getProduct(), l);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	private void fireLicenseActivated(ILicense l) {
		LicenseListener[] listeners = getListeners();
		if (listeners == null) {
			return;
		}
		for (int i = 0; i < listeners.length; i++) {
			try {
				listeners[i].licenseActivated(l.getProduct(), l);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	private void fireLicenseDisactivated(ILicense l) {
		LicenseListener[] listeners = getListeners();
		if (listeners == null) {
			return;
		}
		for (int i = 0; i < listeners.length; i++) {
			try {
				listeners[i].licenseDisactivated(l.getProduct(), l);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Copies the set under its lock so callbacks run without holding it. Returns null when there
	 * are no listeners, which each fire method treats as nothing to send.
	 */
	private LicenseListener[] getListeners() {
		synchronized (listeners) {
			LicenseListener[] ll;
			if (listeners.isEmpty()) {
				ll = null;
			} else {
				ll = (LicenseListener[]) listeners
						.toArray(new LicenseListener[listeners.size()]);
			}
			return ll;
		}
	}

	/**
	 * doSave is false during load, so loading does not write to the store it is reading from.
	 */
	private void addLicense(ILicense license, boolean doSave) throws IOException {
		String product = getProductId(license);
		synchronized (productToLicense) {
			List licensesList = (List) productToLicense.get(product);
			if(licensesList == null){
				licensesList = new ArrayList();
				productToLicense.put(product, licensesList);
			}
			// Can't add license if it is already added
			if (licensesList.contains(license)) {
				throw new IllegalStateException("License is already installed " + license);
			}
			licensesList.add(license);
			if (doSave) {
				save();
			}
		}
		// Sent after the map lock is released.
		fireLicenseAdded(license);
	}

	private String getProductId(ILicense license) {
		return license.getProduct();
	}

	private void save() throws IOException {
		// Rewrites the full set with one record per license, not just the change. Callers hold the
		// productToLicense lock, and getLicenses takes that same lock again, which Java allows.
		Iterator licenses = getLicenses().iterator();
		LicenseStore.Writer writer = licenseStore.getWriter();
		while(licenses.hasNext()){
			ILicense license = (ILicense)licenses.next();
			byte[] data = license.getEncodedLicenseData();
			writer.write(data);
		}
		writer.close();
	}

	private void load() throws SignatureException, LicenseValidationException, IOException {
		// One record may expand into several licenses. An invalid signature throws
		// LicenseValidationException and stops loading.
		LicenseStore.Reader reader = licenseStore.getReader();
		while(reader.hasNext()){
			byte[] data = reader.readNext();
			ILicense[] licenses = loadLicense(data);
			if(licenses != null){
				for(int j = 0; j < licenses.length; j++){
					addLicense(licenses[j], false);
				}
			}
		}		
	}
}
