/*
 * Represents one remote UDP peer on top of any ServerConnection: sends go to that server
 * connection with the stored peer address, received data arrives through handleData and goes to
 * MessageHandler with the current listener. Equality and hashing combine the peer address with the
 * server connection, so two objects for the same peer on the same server are equal.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.MessageHandler;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** client connection implementation for UDP using ICE server connection implementation */
public class SocketUdpClientConnection extends SocketClientConnection {
	private static final String CLASS_NAME = SocketUdpClientConnection.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private ServerConnection _serverConnection;
	/**
	 * Destination for every send and the value reported as the remote address.
	 */
	private InetSocketAddress _peerAddress;

	/**
	 * constructor for use from ICE server connection implementation
	 */
	public SocketUdpClientConnection(
			ServerConnection serverConnection, 
			InetSocketAddress destination,
			ConnectionListener listener) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Creating new UdpConnection: " + serverConnection.getServerAddress() +
					" - " + destination);
		}		
		_serverConnection = serverConnection;
		_peerAddress = destination;
		this.setListener(listener);
	}

	/**
	 * onSendCompleted fires once the server connection's send returns, whether or not that call
	 * has already written the datagram.
	 */
	public void send(ByteBuffer data) {
		_serverConnection.send(data, _peerAddress);
		if (_listener != null) {
			_listener.onSendCompleted(this);
		}
	}

	public void handleData(ByteBuffer buff) {
		MessageHandler.processData(this, _listener, buff);
	}
	public InetSocketAddress getLocalAddress() {
		return _serverConnection.getServerAddress();
	}
	public InetSocketAddress getRemoteAddress() {
		return _peerAddress;
	}
	public boolean isSecured() {
		return false;
	}
	public boolean isStream() {
		return false;
	}	
	/**
	 * Only asks the server connection to forget this peer; the server's socket stays open.
	 */
	public void close() {
		_serverConnection.removeConnection(this);
	}
	public ByteBuffer getData() {
		// This method is only supported in TCP connections
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The result is the peer address hash times 31 plus the server connection hash, matching
		// equals. Both fields must be non-null.
		int result = _peerAddress.hashCode();
		result = prime * result + _serverConnection.hashCode();
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SocketUdpClientConnection other = (SocketUdpClientConnection) obj;
		if (_peerAddress.equals(other._peerAddress)
				&& _serverConnection.equals(other._serverConnection))
			return true;
		return false;
	}

}
