/*
 * Represents one remote UDP peer as a client connection that has no socket of its own. Each send
 * goes to the shared NioUdpServerConnection together with the stored peer address. Incoming
 * datagrams arrive through handleData, called by that server connection's onRead, and are passed
 * to MessageHandler with the current listener. Closing only drops this peer from the server
 * connection's table, so the channel stays open for other peers.
 */
package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.MessageHandler;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Represents a UDP client connection on top of a shared NIO server connection
 */
public class NioUdpClientConnection extends NioClientConnection {
    private static Logger logger =
            Logger.getLogger(NioUdpClientConnection.class.getName());

    private NioUdpServerConnection _serverConnection;
    /**
     * Key of this connection in the server connection's peer table; equality and hashing use it as
     * well.
     */
    private InetSocketAddress _peerAddress;
    
    protected NioUdpClientConnection(
    		NioUdpServerConnection serverConnection, 
    		InetSocketAddress address, 
    		ConnectionListener listener) {
        if (logger.isLoggable(Level.FINER))
        {
        	logger.finer("Creating new UdpConnection: " + serverConnection.getServerAddress() +
            " - " + address);
        }
        _serverConnection = serverConnection;
        _peerAddress = address;
        setListener(listener);
    }

    /**
     * onSendCompleted fires as soon as the server connection has copied and queued the data,
     * before the channel actually writes it in onWrite.
     */
    public void send(ByteBuffer data) {
        _serverConnection.send(data, _peerAddress);
        if (_listener != null) {
            _listener.onSendCompleted(this);
        }
    }

    /**
     * After removal, a later datagram from the same address makes onRead create a fresh connection
     * object with no listener.
     */
    public void close() {
        _serverConnection.removeConnection(this);
    }

    protected void handleData(ByteBuffer buff) {
        MessageHandler.processData(this, _listener, buff);
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return _serverConnection.getServerAddress();
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return _peerAddress;
    }

    @Override
    public boolean isSecured() {
        return false;
    }

    @Override
    public boolean isStream() {
        return false;
    }

	@Override
	public ByteBuffer getData() {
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
        NioUdpClientConnection other = (NioUdpClientConnection) obj;
        if (_peerAddress.equals(other._peerAddress)
                && _serverConnection.equals(other._serverConnection))
            return true;
        return false;
    }

}
