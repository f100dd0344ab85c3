/*
 * Cryptographic back end behind SecurityUtils: HMAC and its length, MD5 of text, and random bytes.
 */
package com.ibm.stun.utils;

public interface SecurityMethods {
	
	public byte[] calculateHmac(byte[] inKey, byte[] text, int offset, int length);
	public byte[] calculateMd5(String text);
	public int getHmacLength();
	public byte[] generateRandom(int numberOfBytes);

}
