package com.ibm.stun.utils;

import com.ibm.stun.messages.MessageMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to define the STUN/TURN usage.
 * <p>
 * This class starts of with all MessageMethods not supported, and adds them as we define the usage.
 * <p>
 * String Derived from {RFC5389} and {RFC5766}.
 */
public class Usage {

	public enum AuthenticationType {
		NONE, SHORT_TERM, LONG_TERM
	}

	/**
	 * isSupported, useFingerprint and getAuthenticationType read only this map.
	 */
	private Map<MessageMethod, MethodUsage> _serverMethodUsage = new HashMap<MessageMethod, Usage.MethodUsage>();

	private Map<MessageMethod, MethodUsage> _clientMethodUsage = new HashMap<MessageMethod, Usage.MethodUsage>();

	private boolean _isBackwardCompatible = false;

	
	public Usage(boolean isBackwardCompatible) {
		this._isBackwardCompatible = isBackwardCompatible;
	}

	/**
	 * Set the server message method usage
	 *
	 * @param method
	 *            the message method to configure
	 * @param useFingerprint
	 *            Specifies if the message should include a FINGERPRINT
	 *            attribute.
	 * @param authenticationType
	 *            the authentication required for the method
	 */
	public void setServerMethodUsage(MessageMethod method,
			boolean useFingerprint, AuthenticationType authenticationType) {
		MethodUsage methodUsage = new MethodUsage();
		methodUsage._authenticationType = authenticationType;
		methodUsage._useFingerprint = useFingerprint;

		// A second call for the same method replaces the earlier entry.
		_serverMethodUsage.put(method, methodUsage);
	}

	/**
	 * Set the client message method usage
	 *
	 * @param method
	 *            the message method to configure
	 * @param useFingerprint
	 *            Specifies if the message should include a FINGERPRINT
	 *            attribute.
	 * @param authenticationType
	 *            the authentication required for the method
	 */
	public void setClientMethodUsage(MessageMethod method,
			boolean useFingerprint, AuthenticationType authenticationType) {
		MethodUsage methodUsage = new MethodUsage();
		methodUsage._authenticationType = authenticationType;
		methodUsage._useFingerprint = useFingerprint;

		// A second call for the same method replaces the earlier entry.
		_clientMethodUsage.put(method, methodUsage);
	}

	public boolean isBackwardCompatible() {
		return _isBackwardCompatible;
	}
	
	/**
	 * A method counts as supported only after setServerMethodUsage has registered it.
	 */
	public boolean isSupported(MessageMethod method) {
		MethodUsage methodUsage = _serverMethodUsage.get(method);

		if (methodUsage != null) {
			return true;
		}

		return false;
	}

	public boolean useFingerprint(MessageMethod method) {
		MethodUsage methodUsage = _serverMethodUsage.get(method);

		// Unregistered methods get no FINGERPRINT.
		if (methodUsage == null) {
			return false;
		}

		return methodUsage._useFingerprint;
	}

	public AuthenticationType getAuthenticationType(MessageMethod method) {
		MethodUsage methodUsage = _serverMethodUsage.get(method);

		// Unregistered methods require no authentication.
		if (methodUsage == null) {
			return AuthenticationType.NONE;
		}

		return methodUsage._authenticationType;
	}

	/**
	 * Inner class, so each instance belongs to a Usage. Until set, _useFingerprint is false and
	 * _authenticationType is NONE.
	 */
	public class MethodUsage {
		protected boolean _useFingerprint;
		protected AuthenticationType _authenticationType = AuthenticationType.NONE;
	}

}
