/*
 * STAND-IN for IBM SSLite (com.ibm.sslite140), which cannot be had here.
 * It holds only the members that SsliteSecurityMethods calls and hands the
 * work on to the JDK: HmacSHA1 (javax.crypto), MD5 (MessageDigest) and
 * SecureRandom.
 */
package com.ibm.sslite140;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CL3 {

	/** the algorithm number of HMAC-SHA1 */
	private static final int HMAC_SHA1 = 3;

	private static final SecureRandom c_random = new SecureRandom();

	private byte[] _key;

	private CL3(byte[] key) {
		_key = key;
	}

	/**
	 * Returns an HMAC context for the key; the given context may be reused.
	 */
	public static CL3 hmacInit(CL3 context, int algorithm, byte[] key, int offset, int length) {
		if (algorithm != HMAC_SHA1) {
			throw new IllegalArgumentException("Unsupported HMAC algorithm: " + algorithm);
		}
		byte[] keyBytes = new byte[length];
		System.arraycopy(key, offset, keyBytes, 0, length);
		if (context == null) {
			return new CL3(keyBytes);
		}
		context._key = keyBytes;
		return context;
	}

	/**
	 * Writes the HMAC of in[offset, offset+length) with the context's key to out at outOffset.
	 */
	public static void hmac(CL3 context, byte[] in, int offset, int length, byte[] out, int outOffset) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// HMAC pads the key with zeros, so an empty key equals one zero byte
			byte[] key = context._key.length == 0 ? new byte[1] : context._key;
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			mac.update(in, offset, length);
			mac.doFinal(out, outOffset);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void md5(CL3 context, byte[] in, int offset, int length, byte[] out, int outOffset) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(in, offset, length);
			digest.digest(out, outOffset, 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void rng(CL3 context, byte[] out, int offset, int length) {
		byte[] random = new byte[length];
		c_random.nextBytes(random);
		System.arraycopy(random, 0, out, offset, length);
	}
}
