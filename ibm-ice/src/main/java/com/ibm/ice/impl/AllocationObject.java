/*
 * The constructor queues this task, and executeWork later opens or shares the host socket through
 * ConnectionsEngine. When a TURN server is given, it starts an allocation over that same socket,
 * and the allocation's callback finishes the work. A socket failure, the host-only case and both
 * TURN callbacks each end in allocationDone.
 */
package com.ibm.ice.impl;

import com.ibm.ice.candidates.CandidatesCreator;
import com.ibm.ice.connections.TurnServerAllocationListener;
import com.ibm.ice.connections.TurnServerConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The allocation work of one component on one interface, queued on the ICE
 * session's work scheduler: a host socket, and a TURN allocation over it when
 * a TURN server is given. It reports to the candidates creator once.
 */
public class AllocationObject extends IceWorkTask implements TurnServerAllocationListener {
	private static final Logger fLogger = Logger.getLogger(AllocationObject.class.getName());

	private CandidatesCreator _creator;
	private InetAddress _interface;
	private int _componentId;
	private int _port;
	private InetSocketAddress _turnServer;
	/**
	 * Passed to createAllocation to choose the relayed address family, and reported through
	 * isIpv6Allocation.
	 */
	private boolean _ipv6;
	/**
	 * Stays null until executeWork opens the socket, so allocationDone(false) after a socket
	 * failure passes null to the creator.
	 */
	private ConnectionsObject _connections;

	public AllocationObject(CandidatesCreator creator, InetAddress interfaceAddress, int componentId, int port,
			InetSocketAddress turnServer, boolean ipv6, MediaSessionImpl mediaSession) {
		_creator = creator;
		_interface = interfaceAddress;
		_componentId = componentId;
		_port = port;
		_turnServer = turnServer;
		_ipv6 = ipv6;
		// Queued only after every field is set, because executeWork reads them all once the
		// scheduler runs the task.
		mediaSession.getIceSession().getWorkScheduler().addAllocationWork(this);
	}

	public boolean isIpv6Allocation() {
		return _ipv6;
	}

	@Override
	public void executeWork() {
		try {
			_connections = ConnectionsEngine.getInstance().allocateConnections(
					new InetSocketAddress(_interface, _port));
		} catch (IOException e) {
			if (fLogger.isLoggable(Level.WARNING)) {
				fLogger.warning("Unable to open a socket on " + _interface + ":" + _port + " " + e);
			}
			allocationDone(false);
			return;
		}
		// With no TURN server, only the host socket is reported.
		if (_turnServer == null) {
			allocationDone(true);
			return;
		}
		// The TURN link is made over the host socket, so the relayed and reflexive addresses
		// belong to that socket's port.
		TurnServerConnection turnConnection = new TurnServerConnection(
				_connections.getServerConnection().createConnection(_turnServer, null));
		// Stored before createAllocation so that ConnectionsEngine closes it together with the
		// host socket.
		_connections.setTurnConnection(turnConnection);
		turnConnection.createAllocation(this, _ipv6);
	}

	public void allocationCreated(TurnServerConnection turnServerConnection, InetSocketAddress allocatedAddress,
			InetSocketAddress reflectedAddress) {
		_connections.setAllocation(allocatedAddress, reflectedAddress);
		allocationDone(true);
	}

	/** the host candidate is still given */
	public void allocationFailed(TurnServerConnection turnServerConnection) {
		// Cleared so that the engine skips it when it closes the host socket.
		_connections.setTurnConnection(null);
		allocationDone(true);
	}

	private void allocationDone(boolean success) {
		// Serializes the reports of every allocation object that shares this creator, since
		// reports come both from executeWork and from TURN callbacks.
		synchronized (_creator) {
			_creator.allocationDone(success, _componentId, _connections, this);
		}
	}
}
