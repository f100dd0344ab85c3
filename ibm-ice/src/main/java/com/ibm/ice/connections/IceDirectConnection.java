/*
 * IceConnection whose traffic runs over a ClientConnection, which is either created from a
 * ServerConnection for a peer address or passed in ready-made. The wrapper registers itself as
 * that connection's listener. Sending, closing and the address and security queries delegate to
 * it, while STUN handling stays in IceConnection.
 */
package com.ibm.ice.connections;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.DataUtils;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IceDirectConnection extends IceConnection implements ConnectionListener {

	private static final Logger logger = Logger.getLogger(IceDirectConnection.class.getName());
	
	ClientConnection _connection;
	
	
	public IceDirectConnection(InetSocketAddress peerAddress, ServerConnection serverConnection) {
		// Passing this at creation makes the new connection report its events to this wrapper.
		_connection = serverConnection.createConnection(peerAddress, this);
	}

	public IceDirectConnection(ClientConnection connection) {
		_connection = connection;
		// This calls setListener on the wrapped connection, not IceConnection.setListener, which
		// only logs an error.
		_connection.setListener(this);
	}

	public void send(ByteBuffer data) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Sending direct: " + DataUtils.byteBufferToString(data));
		}
	
		_connection.send(data);	
	}

	public void close() {
		// The keep-alive and datagram socket are stopped in super.close() before the underlying
		// connection is closed.
		super.close();
		_connection.close();	
	}

    public boolean isConnectionActive() {
       // A direct connection always reports itself active.
       return true; 
    }

	public InetSocketAddress getLocalAddress() {
		return _connection.getLocalAddress();
	}

	public InetSocketAddress getRemoteAddress() {
		return _connection.getRemoteAddress();
	}

	public boolean isSecured() {
		return _connection.isSecured();
	}

	public boolean isStream() {
		return _connection.isStream();
	}

	public ByteBuffer getData() {
		return null;
	}
		

}
