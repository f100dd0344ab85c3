package com.ibm.stun.utils;

import com.ibm.sslite140.CL3;

/**
 * container class for methods that perform security and randomness operations
 */
public class SsliteSecurityMethods implements SecurityMethods {

	private static CL3 _hmac = null;
	/**
	 * Every array returned by calculateHmac has this many bytes, and getHmacLength reports the
	 * same value.
	 */
	private static int _hmacLength = 20;

	static {
		_hmac = CL3.hmacInit(null, 3, new byte[0], 0, 0);
	}

	/**
	 * Calculate an HMAC-SHA1 from the given text using the given key.
	 *
	 * @param inKey
	 *            the key used to create the hash
	 * @param text
	 *            the bytes to hash
	 * @param offset
	 *            the start of the hashed range in text
	 * @param length
	 *            the length of the hashed range
	 * @return the calculated hash
	 */
	public byte[] calculateHmac(byte[] inKey, byte[] text, int offset,
			int length) {
		byte[] hmacOut = new byte[_hmacLength];
		// The shared context is re-initialised with the whole of inKey on every call. A null inKey
		// throws NullPointerException before anything is hashed.
		_hmac = CL3.hmacInit(_hmac, 3, inKey, 0, inKey.length);
		CL3.hmac(_hmac, text, offset, length, hmacOut, 0);
		return hmacOut;

	}

    /**
     * Create an MD5 hash of the given string.
     *
     * @param text the string to hash
     * @return the raw bytes of the hash
     */
    public byte[] calculateMd5(String text)
    {
        // An MD5 digest is always 16 bytes.
        byte[] md5Out = new byte[16];
        byte[] in = text.getBytes();
        CL3.md5(null, in, 0, in.length, md5Out, 0);
        return md5Out;
    }
    
	/**
	 * Generate random bytes
	 *
	 * @param length the number of bytes to generate
	 * @return the random bytes
	 */
	public byte[] generateRandom(int length) {

		// A negative length throws NegativeArraySizeException, and zero yields an empty array.
		byte[] out = new byte[length];
		CL3.rng(null, out, 0, length);

		return out;
	}

	@Override
	public int getHmacLength() {
		
		return _hmacLength;
	}

}
