package com.ibm.network.agent.connectivity;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * A connection to one peer over a transport.
 */
public interface ClientConnection {
	public void send(ByteBuffer data);
	public void close();
	public InetSocketAddress getLocalAddress();
	public InetSocketAddress getRemoteAddress();
	public boolean isSecured();
	/**
	 * True when received data accumulates in a buffer read through getData() rather than arriving
	 * as whole messages.
	 */
	public boolean isStream();
	/** the received stream data not yet consumed (stream connections only) */
	public ByteBuffer getData();
	public void setListener(ConnectionListener listener);
}
