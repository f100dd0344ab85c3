package com.ibm.stun.utils;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class SecurityMethodsTest {

	private static String hex(byte[] bytes) {
		// Signum 1 keeps the value non-negative; a width of two digits per byte keeps leading zero
		// bytes in the hex.
		return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
	}

	@Test
	public void hmacSha1AndMd5GiveTheKnownValues() {
		// Both implementations must give the same results.
		for (SecurityMethods methods : new SecurityMethods[] { new StandardSecurityMethods(), new SsliteSecurityMethods() }) {
			String name = methods.getClass().getSimpleName();
			// RFC 2202 test case 2, hashed from an offset in a larger array
			byte[] text = "..what do ya want for nothing?".getBytes();
			assertEquals(name, "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
					hex(methods.calculateHmac("Jefe".getBytes(), text, 2, text.length - 2)));
			// RFC 2202 test case 6: a key longer than the block is hashed first
			byte[] key = new byte[80];
			Arrays.fill(key, (byte) 0xaa);
			text = "Test Using Larger Than Block-Size Key - Hash Key First".getBytes();
			assertEquals(name, "aa4ae5e15272d00e95705637ce8a3b55ed402112",
					hex(methods.calculateHmac(key, text, 0, text.length)));
			// MD5 of "abc".
			assertEquals(name, "900150983cd24fb0d6963f7d28e17f72", hex(methods.calculateMd5("abc")));
		}
	}
}
