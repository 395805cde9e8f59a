/*
 * Builds a DSA verifier from an X.509-encoded key held as 443 int values and uses it to check
 * SHA1withDSA signatures on license data. init runs once from the constructor and prepares the
 * single Signature object that every verifySignature call reuses.
 */
package com.zaldetia.myflex.licensemanagement.internal;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class PublicKey {
	private final int[] keyBytes;
	private Signature signature;

	public PublicKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
		// Placeholder: the 443 values of the X.509-encoded DSA public key go here.
		int[] key = new int[443];
		keyBytes = key;
		init();
	}

	private void init() throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
		int[] keyValues = keyBytes;
		int length = keyValues.length;
		byte[] pkEncoded = new byte[length];
		// Any length other than 443 throws before the key is parsed.
		if (length != 443) {
			throw new IllegalStateException("Invalid internal public key length: " + length + ". Expected 443.");
		}
		for (int i = 0; i < length; i++) {
			// The cast keeps only the low 8 bits, so values from 128 to 255 become negative bytes
			// with the same bit pattern.
			pkEncoded[i] = (byte) keyValues[i];
		}
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pkEncoded);
		KeyFactory keyFactory = KeyFactory.getInstance("DSA");
		signature = Signature.getInstance("SHA1withDSA");
		signature.initVerify(keyFactory.generatePublic(pubKeySpec));
	}

	public boolean verifySignature(byte[] data, byte[] signature) throws SignatureException {
		// update feeds the data and verify checks the signature against it.
		this.signature.update(data);
		return this.signature.verify(signature);
	}
}
