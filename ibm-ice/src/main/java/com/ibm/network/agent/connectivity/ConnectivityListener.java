package com.ibm.network.agent.connectivity;

/**
 * For UDP this fires on the first datagram from an unknown address, before that datagram is
 * delivered.
 */
public interface ConnectivityListener {
	/** a server connection got a new peer */
	public void connectionCreated(ClientConnection connection);
}
