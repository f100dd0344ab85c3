/*
 * Supplies TURN passwords as a single eagerly created instance. A long-term password is the
 * configuration property "turn.user." followed by the user name. Short-term passwords are never
 * provided, because getShortTermPassword always returns null.
 */
package com.ibm.turn.server;

import com.ibm.stun.utils.Configuration;
import com.ibm.stun.utils.PasswordsManager;

public class TurnPasswordManager implements PasswordsManager {

	private static TurnPasswordManager c_passwordManager = new TurnPasswordManager();

	public static final TurnPasswordManager getInstance() {
		return c_passwordManager;
	}

	private TurnPasswordManager() {
		// Prevents instantiation
	}

	@Override
	public String getLongTermPassword(String userName) {
		return Configuration.instance().getProperty("turn.user." + userName);
	}

	@Override
	public String getShortTermPassword(String userName) {
		return null;
	}
}
