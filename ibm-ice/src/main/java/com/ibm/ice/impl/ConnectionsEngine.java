package com.ibm.ice.impl;

import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.connections.IceConnectivityCheckServerListener;
import com.ibm.ice.connections.IceDirectConnection;
import com.ibm.ice.pairs.WaitingConnectivityCheck;
import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.ServerConnection;
import com.ibm.network.agent.nio.NioAgent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Owns the host sockets of the ICE agent. A socket is shared by local address
 * and closed, with the TURN allocations made over it, when the last candidate
 * that uses it releases it. A connectivity check from a peer that a socket has
 * not seen is routed by its USERNAME to its ICE session, or kept until the
 * session's remote credentials are set.
 */
public class ConnectionsEngine implements ConnectivityListener, IceConnectivityCheckServerListener {
	private static final Logger fLogger = Logger.getLogger(ConnectionsEngine.class.getName());

	/**
	 * Created when the class loads; every ICE session shares this engine and its sockets.
	 */
	private static ConnectionsEngine c_instance = new ConnectionsEngine();

	private NioAgent _agent;
	// <local address, host socket>
	private Map<InetSocketAddress, HostSocket> _sockets = new HashMap<InetSocketAddress, HostSocket>();
	// <local:remote user names, ICE session>
	private Map<String, IceSessionImpl> _iceSessions = new HashMap<String, IceSessionImpl>();
	// <local:remote user names, checks that came before the remote credentials>
	private Map<String, WaitingConnections> _waitingConnections = new HashMap<String, WaitingConnections>();

	private ConnectionsEngine() {
		try {
			_agent = new NioAgent();
		} catch (IOException e) {
			fLogger.log(Level.SEVERE, "Unable to start the network agent", e);
		}
	}

	public static ConnectionsEngine getInstance() {
		return c_instance;
	}

	/**
	 * Opens a host socket on the address, or shares the one already open there
	 * (port 0 always opens a new one), for one allocation.
	 */
	public synchronized ConnectionsObject allocateConnections(InetSocketAddress localAddress) throws IOException {
		// Port 0 lets the system pick a port, so no open socket can match it.
		HostSocket socket = localAddress.getPort() == 0 ? null : _sockets.get(localAddress);
		if (socket == null) {
			socket = new HostSocket(_agent.createServerConnection("udp", localAddress, this));
			// The socket is keyed by its bound address, not the requested one. With port 0 the key
			// holds the chosen port, which is the address later lookups use.
			_sockets.put(socket._serverConnection.getServerAddress(), socket);
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("New host socket: " + socket._serverConnection);
			}
		}
		ConnectionsObject connections = new ConnectionsObject(socket._serverConnection);
		// Every allocation on the socket is kept so that its TURN connection closes with the
		// socket.
		socket._connections.add(connections);
		return connections;
	}

	/**
	 * The count starts at zero in allocateConnections; only candidates that call this keep the
	 * socket open. Unknown addresses are ignored.
	 */
	public synchronized void addReferenceToConnection(InetSocketAddress localAddress) {
		HostSocket socket = _sockets.get(localAddress);
		if (socket != null) {
			socket._references++;
		}
	}

	public void releaseServerConnection(InetSocketAddress localAddress) {
		HostSocket socket;
		synchronized (this) {
			socket = _sockets.get(localAddress);
			// The socket closes once the count drops to zero or below. For example, with two
			// references the first release leaves 1 and returns, and the second closes it.
			if (socket == null || --socket._references > 0) {
				return;
			}
			// Removing the entry under the lock makes a later allocateConnections on this address
			// open a new socket instead of sharing one that is closing.
			_sockets.remove(localAddress);
		}
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Closing host socket: " + localAddress);
		}
		// closed outside the lock: the selector thread may need it meanwhile
		for (ConnectionsObject connections : socket._connections) {
			if (connections.getTurnConnection() != null) {
				connections.getTurnConnection().close();
			}
		}
		socket._serverConnection.close();
	}

	public synchronized void setIceSession(IceSessionImpl iceSession, String localRemoteInfo) {
		// Checks kept under this key before the session was registered are handed to it and
		// dropped from the waiting map.
		_iceSessions.put(localRemoteInfo, iceSession);
		WaitingConnections waiting = _waitingConnections.remove(localRemoteInfo);
		if (waiting != null) {
			iceSession.onWaitingConnections(waiting.getWaitingConnectivityChecks());
		}
	}

	public synchronized void removeIceSession(String localRemoteInfo) {
		_iceSessions.remove(localRemoteInfo);
	}

	/** a peer that a host socket has not seen */
	public void connectionCreated(ClientConnection connection) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("New connection from: " + connection.getRemoteAddress());
		}
		// The direct connection reports the checks it receives to onConnectivityCheckRequest.
		new IceDirectConnection(connection).setConnectivityCheckServerListener(this);
	}

	public void onConnectivityCheckRequest(IceConnection iceConnection, int priority, boolean useCandidate,
			boolean isControlling, boolean isControlled, long tieBreaker, String userName) {
		IceSessionImpl iceSession;
		synchronized (this) {
			// The whole USERNAME must equal the localRemoteInfo given to setIceSession.
			iceSession = _iceSessions.get(userName);
			if (iceSession == null) {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("Keeping a check for " + userName + " until its remote credentials are set");
				}
				// The check is answered now and also kept, so that the session can act on it once
				// its remote credentials are set.
				iceConnection.sendConnectivityCheckResponse();
				WaitingConnections waiting = _waitingConnections.get(userName);
				if (waiting == null) {
					waiting = new WaitingConnections();
					_waitingConnections.put(userName, waiting);
				}
				waiting.addWaitingConnection(new WaitingConnectivityCheck(iceConnection, priority, useCandidate,
						isControlling, isControlled, tieBreaker));
				return;
			}
		}
		// This is called outside the engine lock, so the session's handling does not hold it.
		iceSession.onStrayConnectivityCheck(iceConnection, priority, useCandidate, isControlling, isControlled,
				tieBreaker);
	}

	private static class HostSocket {
		ServerConnection _serverConnection;
		int _references = 0;
		List<ConnectionsObject> _connections = new Vector<ConnectionsObject>();

		HostSocket(ServerConnection serverConnection) {
			_serverConnection = serverConnection;
		}
	}
}
