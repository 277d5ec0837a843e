/*
 * Turns a base64 key string into an RSA PublicKey and checks a base64 signature against the UTF-8
 * bytes of the purchase data with that key. generatePublicKey produces the key that verify takes,
 * so a caller decodes the key once and can reuse it for every purchase.
 */
package com.cyledex.android.mmiap.util;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's purchase signatures: SHA1withRSA over the purchase data, with the app's
 * base64 X.509 RSA public key.
 */
public class Security {

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Throws IllegalArgumentException when the key cannot be decoded.
	 */
	public static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			// Base64.DEFAULT accepts line breaks in the key string, so a key pasted across several
			// lines still decodes.
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			// Every failure, whether bad base64, an unknown algorithm or bytes that are not an
			// X.509 RSA key, becomes one unchecked exception, so callers catch nothing checked.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * False for a signature that does not match the data, or that cannot be read.
	 */
	public static boolean verify(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes("UTF-8"));
			// An empty or malformed signature either decodes to bytes of the wrong length or
			// throws, and both paths end in false.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// The exception is logged, not rethrown, so callers see only a boolean and the cause
			// appears only in the log.
			Log.e("mmiap_log", "Signature verification failed: " + e);
			return false;
		}
	}
}
