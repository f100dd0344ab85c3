/*
 * Events on a client connection; each one receives the connection, so a single listener can serve
 * many connections.
 */
package com.ibm.network.agent.connectivity;

import java.nio.ByteBuffer;

public interface ConnectionListener {
	public void onData(ClientConnection connection, ByteBuffer data);
	public void onConnected(ClientConnection connection);
	public void onClosed(ClientConnection connection);
	public void onSendCompleted(ClientConnection connection);
}
