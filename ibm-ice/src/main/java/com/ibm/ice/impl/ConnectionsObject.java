/*
 * ConnectionsEngine.allocateConnections creates one of these per allocation, and AllocationObject
 * fills in the TURN connection and addresses as the allocation proceeds. Both addresses stay null
 * unless setAllocation runs, so a host-only allocation or a failed TURN allocation has neither.
 */
package com.ibm.ice.impl;

import com.ibm.ice.connections.TurnServerConnection;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.InetSocketAddress;

/**
 * What one allocation made: the host socket, and the TURN allocation over it
 * with the reflexive and relayed addresses it gave.
 */
public class ConnectionsObject {

	private ServerConnection _serverConnection;
	private TurnServerConnection _turnConnection;
	private InetSocketAddress _reflexiveAddress;
	private InetSocketAddress _allocatedAddress;

	ConnectionsObject(ServerConnection serverConnection) {
		_serverConnection = serverConnection;
	}

	public ServerConnection getServerConnection() {
		return _serverConnection;
	}

	public TurnServerConnection getTurnConnection() {
		return _turnConnection;
	}

	/**
	 * Null after a TURN failure, which makes the engine skip it when the socket closes.
	 */
	void setTurnConnection(TurnServerConnection turnConnection) {
		_turnConnection = turnConnection;
	}

	public InetSocketAddress getReflexiveAddress() {
		return _reflexiveAddress;
	}

	public InetSocketAddress getAllocatedAddress() {
		return _allocatedAddress;
	}

	/**
	 * The argument order is allocated, then reflexive.
	 */
	void setAllocation(InetSocketAddress allocatedAddress, InetSocketAddress reflexiveAddress) {
		_allocatedAddress = allocatedAddress;
		_reflexiveAddress = reflexiveAddress;
	}

	/** a candidate now uses the server connection */
	public void addReference() {
		// Counted per socket address, so each call needs one releaseServerConnection. The socket
		// closes when that count falls back to zero, and nothing is counted if the socket has
		// already left the engine's map.
		ConnectionsEngine.getInstance().addReferenceToConnection(_serverConnection.getServerAddress());
	}

	public String toString() {
		return "Server: " + _serverConnection + " Reflexive: " + _reflexiveAddress + " Allocated: " + _allocatedAddress;
	}
}
