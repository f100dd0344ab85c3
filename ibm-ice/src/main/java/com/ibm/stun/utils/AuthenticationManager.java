/*
 * Keeps process-wide authentication state in one eagerly built instance: remote short-term
 * passwords by username, and encryption keys per transaction that client connections store on send
 * and drop once the response is matched. It also makes random credentials and derives keys:
 * short-term keys are the password's bytes, long-term keys the MD5 of username:realm:password.
 */
package com.ibm.stun.utils;

import java.util.Hashtable;
import java.util.Map;

public class AuthenticationManager {
	
	private static AuthenticationManager _instance = new AuthenticationManager();
	
	/**
	 * A 64-character alphabet; each generated character is one random byte's absolute value modulo
	 * 64.
	 */
	private static final String _validChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+/";
	
	private Map<String , String> _shortTermCredentials = new Hashtable<String , String>(); //<Username , Password>
	
	private Map<TransactionId, byte[]> _requestEncryptionKeys = new Hashtable<TransactionId, byte[]>(); //<TransactionId , EncryptionKey>
	
	private AuthenticationManager() { 

		
	}
	
	public static AuthenticationManager instance(){
		return _instance;
	}
	
	public String generateUsername(){
		return generateCredentials(4 , 256);
	}
	
	public String generatePassword(){
		return generateCredentials(22 , 256);
	}
	
	private String generateCredentials(int min , int max){
		byte[] out =  SecurityUtils.generateRandom(1);
		// A signed byte's absolute value is 0 to 128, so lengths span min to min+128: a byte of -5
		// gives a username of 4+5=9 characters, and passwords run from 22 to 150.
		int len = min + Math.abs(out[0]) % (max - min);
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			out =  SecurityUtils.generateRandom(1);
			int index = Math.abs(out[0]) % _validChars.length();
			sb.append(_validChars.charAt(index));
		}
		
		return sb.toString();
				
	}
	
	public void setRemoteShortTermCredentials(String username, String password) { 
		_shortTermCredentials.put(username, password);
	}
	
	public void removeRemoteShortTermCredentials(String username) { 
		_shortTermCredentials.remove(username);
	}
	
	public void setRequestEncryptionKey(TransactionId tId, byte[] encryptionKey) { 
		_requestEncryptionKeys.put(tId, encryptionKey);
	}
	
	public byte[] getRequestEncryptionKey(TransactionId tId) { 
		return _requestEncryptionKeys.get(tId);
	}
	
	public void removeRequestEncryptionKey(TransactionId tId) { 
		_requestEncryptionKeys.remove(tId);
	}
	
	public byte[] getServerShortTermEncryptionKey(String password) {
		return SecurityUtils.SaslPrep(password);
	}
	
	public byte[] getServerLongTermEncryptionKey(String userName, String password) {
		StringBuffer sb = new StringBuffer();
		// The server side uses the fixed realm from SecurityUtils, and a null password is appended
		// as the text null.
		sb.append(userName).append(':').append(SecurityUtils.getRealm()).append(':').append(password == null ? null : new String(SecurityUtils.SaslPrep(password)));
		return SecurityUtils.calculateMd5(sb.toString());
	}
	
	public byte[] getClientShortTermEncryptionKey(String password) {
		return SecurityUtils.SaslPrep(password);
	}
	
	public byte[] getClientLongTermEncryptionKey(String username , String realm, String password) {
		StringBuffer sb = new StringBuffer();
		sb.append(username).append(':').append(realm).append(':').append(password == null ? null : new String(SecurityUtils.SaslPrep(password)));
		return SecurityUtils.calculateMd5(sb.toString());
	}

}
