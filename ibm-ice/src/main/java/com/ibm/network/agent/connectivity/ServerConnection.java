/*
 * Callers pass createConnection either a null listener (AllocationObject's TURN link) or a data
 * handler (Allocation's connection to a peer).
 */
package com.ibm.network.agent.connectivity;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * A bound local socket that serves many peers.
 */
public interface ServerConnection {
	public InetSocketAddress getServerAddress();
	public ClientConnection createConnection(InetSocketAddress destination, ConnectionListener listener);
	public void removeConnection(ClientConnection clientConnection);
	public void send(ByteBuffer buff, InetSocketAddress destination);
	public void close();
}
