package com.ibm.stun.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityUtils {
	
	protected static final Logger logger = Logger.getLogger(SecurityUtils.class.getName());
	
	private static String _realm;
	private static String _nonce;
	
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
		_nonce = "nonce1";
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
	
	public static String getCurrentNonce() {
		return _nonce;
	}
	
	public static boolean isValidNonce(String nonce) {
		return _nonce.equals(nonce);
	}

}
