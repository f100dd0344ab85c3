package com.ibm.stun.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * container class for methods that perform security and randomness operations
 */
public class StandardSecurityMethods implements SecurityMethods
{
    protected static final Logger logger = Logger.getLogger(StandardSecurityMethods.class.getName());
    
    private static MessageDigest _md5Digest;
    private static HmacSha1 _hmac = null;
    /**
     * Starts at 20, the SHA-1 output size in bytes. The static block overwrites it with whatever
     * HmacSha1 reports.
     */
    private static int _hmacLength = 20;

    private Random _rnd = new SecureRandom();
    
    static {
        _hmac = new HmacSha1();
        _hmacLength = _hmac.getLength();
        
        try {
            // If MD5 is unavailable, the failure is only logged and _md5Digest is left null.
            _md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe("Exception while creating MD5: " + e.toString());
            }
        }
    }

    /**
     * Calculate an HMAC-SHA1 from the given text using the given key.
     *
     * @param inKey the key used to create the hash
     * @param text the bytes to hash
     * @param offset the start of the hashed range in text
     * @param length the length of the hashed range
     * @return the calculated hash
     */
    public byte[] calculateHmac(byte[] inKey, byte[] text, int offset, int length)
    {  
    	return _hmac.calculateHmac(inKey, text, offset, length);
    }
    
    /**
     * Create an MD5 hash of the given string.
     *
     * @param toBeHashed the string to hash
     * @return the raw bytes of the hash
     */
    public byte[] calculateMd5(String toBeHashed)
    {
        // digest() resets the digest, so each call hashes only its own string. The digest is
        // static and shared by all instances; SecurityUtils reaches this method under its class
        // lock.
        _md5Digest.update(toBeHashed.getBytes());
        return _md5Digest.digest();
    }

    /**
     * Generate random bytes
     *
     * @param length the number of bytes to generate
     * @return the random bytes
     */
    public byte[] generateRandom(int length)
    {
    	// Zero gives an empty array. A negative length throws NegativeArraySizeException.
    	byte[] out = new byte[length];
    	_rnd.nextBytes(out);
    	return out;
    }
    
	@Override
	public int getHmacLength() 
	{
		return _hmacLength;
	}

}
