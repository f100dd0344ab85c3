/*
 * A static front for cryptography, with the back end chosen once at class load:
 * SsliteSecurityMethods when the system property sslite is 1, else StandardSecurityMethods. It
 * also holds a fixed realm and one process-wide nonce, replaced lazily once it ages past the
 * lifetime. HMAC, MD5 and the nonce methods are synchronized on the class.
 */
package com.ibm.stun.utils;

import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityUtils {
	
	protected static final Logger logger = Logger.getLogger(SecurityUtils.class.getName());
	
	private static String _realm;
	private static String _nonce;
	private static long _nonceTime;
	// RFC 5766 4: the server expires a nonce at least once an hour
	private static final long NONCE_LIFETIME = 3600000;
	
	private static SecurityMethods _securityMethods;
	
	static {
		String prop = System.getProperty("sslite");
		if (prop != null && prop.equals("1")) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Working with SSLite");
			}
			_securityMethods = new SsliteSecurityMethods();
		} else {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Not working with SSLite");
			}
			_securityMethods = new StandardSecurityMethods();
		}
		_realm = "realm1";
	}
	
	public synchronized static byte[] calculateHmac(byte[] inKey, byte[] text, int offset, int length) {

		return _securityMethods.calculateHmac(inKey, text, offset, length);
		
	} 
	
	public static int getHmacLength(){
		return _securityMethods.getHmacLength();
	}
	
	public static String getRealm(){
		return _realm;
	}
	
	public static byte[] SaslPrep(String input){
		if (input != null) {
			// Only converts the string to bytes in the platform default charset; null stays null.
			return input.getBytes();
		}
		return null;
	}
	
	public synchronized static byte[] calculateMd5(String text) {
	
		return _securityMethods.calculateMd5(text);
	} 
	
	public static byte[] generateRandom(int numberOfBytes) {
		return _securityMethods.generateRandom(numberOfBytes);
	}
	
	public synchronized static String getCurrentNonce() {
		if (System.currentTimeMillis() - _nonceTime > NONCE_LIFETIME) { // the first call too: _nonceTime is 0
			// Sixteen random bytes are read as an unsigned number and written in hex, at most 32
			// digits, with leading zero digits dropped.
			_nonce = new BigInteger(1, generateRandom(16)).toString(16);
			_nonceTime = System.currentTimeMillis();
		}
		return _nonce;
	}
	
	public synchronized static boolean isValidNonce(String nonce) {
		// Getting the current nonce may replace it first, so a nonce over an hour old never
		// matches, and null never matches.
		return getCurrentNonce().equals(nonce);
	}

}
