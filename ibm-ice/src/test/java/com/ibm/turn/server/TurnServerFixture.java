package com.ibm.turn.server;

import com.ibm.stun.utils.Configuration;

import java.net.InetSocketAddress;

/**
 * Starts the project's TURN server once per test JVM, as its main does, with
 * the settings of ibm-ice/stun.properties (the tests' working directory).
 */
public class TurnServerFixture {
	private static InetSocketAddress c_address;

	/**
	 * Synchronized and guarded by c_address, so the server starts once however many tests call
	 * this, and it is never stopped.
	 */
	public static synchronized InetSocketAddress start() throws Exception {
		if (c_address == null) {
			new TurnServer().start();
			Configuration configuration = Configuration.instance();
			c_address = new InetSocketAddress(configuration.getProperty("turn.address"),
					configuration.getIntegerProperty("turn.port"));
		}
		return c_address;
	}
}
