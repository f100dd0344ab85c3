/*
 * Base of the NIO client connections: it keeps the listener given through setListener for
 * subclasses, and toString labels each connection UDP, matching NioAgent's udp-only transport.
 */
package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;

public abstract class NioClientConnection implements ClientConnection {

	protected ConnectionListener _listener;

	public void setListener(ConnectionListener listener) {
		_listener = listener;
	}

	public String toString() {
		return "Local: " + getLocalAddress() + " Remote: " + getRemoteAddress() + " (UDP)";
	}
}
