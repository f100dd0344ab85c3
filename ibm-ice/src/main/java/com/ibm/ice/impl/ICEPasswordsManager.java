package com.ibm.ice.impl;

import com.ibm.stun.utils.PasswordsManager;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The local passwords of the ICE sessions. An incoming connectivity check is
 * authenticated with the password of the session whose user name stands
 * before the colon of its USERNAME "local:remote" (RFC 5245 7.1.2.3).
 */
public class ICEPasswordsManager implements PasswordsManager {
	private static final Logger fLogger = Logger.getLogger(ICEPasswordsManager.class.getName());

	private static ICEPasswordsManager c_instance = new ICEPasswordsManager();

	// <local user name, local password>
	private Map<String, String> _passwords = new Hashtable<String, String>();

	private ICEPasswordsManager() {
	}

	public static ICEPasswordsManager getInstance() {
		return c_instance;
	}

	/**
	 * @param remoteUser null until the remote credentials are known
	 */
	public void set(String localUser, String remoteUser, String localPassword) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Password set for " + localUser + ":" + remoteUser);
		}
		// Keyed by the local user only. The remote user is only logged, so setting it again
		// replaces the password with the same one.
		_passwords.put(localUser, localPassword);
	}

	public void removeIceSession(String localUser, String localRemoteInfo) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Password removed for " + localRemoteInfo);
		}
		// Only the local user is used; localRemoteInfo is logged and is null if remote credentials
		// were never set.
		_passwords.remove(localUser);
	}

	public String getShortTermPassword(String username) {
		int colon = username.indexOf(':');
		// For example, "abcd:wxyz" looks up "abcd", and a name without a colon is looked up whole.
		return _passwords.get(colon < 0 ? username : username.substring(0, colon));
	}

	public String getLongTermPassword(String username) {
		// ICE checks use short-term credentials only.
		return null;
	}
}
