/*
 * Local candidate of type relay built from a TURN allocation. Its address is the connection's
 * allocated address, and its related address is the connection's reflexive address. It reports
 * itself as its own base, yet sends through the host candidate it was built on. The connection is
 * counted once more when the candidate is built.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.connections.TurnServerConnection;
import com.ibm.ice.impl.ConnectionsObject;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LocalRelayedCandidate extends LocalCandidate {

	LocalCandidate _baseCandidate = null; 
	ConnectionsObject _connection = null; 

	public LocalRelayedCandidate( LocalCandidate baseHostCandidate, ConnectionsObject connection) {
		// This constructor of LocalCandidate adds no reference, so the reference is added
		// explicitly on the next lines.
		super( 	connection.getAllocatedAddress(), 
				baseHostCandidate.getProtocol(), 
				baseHostCandidate.getComponentId(), 
				0, 0, 
				CandidateType.relay,
				baseHostCandidate.getAdapterName()
		);
		_connection = connection;
		_connection.addReference();
		_baseCandidate = baseHostCandidate;
	}

	/**
	 * A relayed candidate is its own base, even though packets go out through _baseCandidate's
	 * server connection.
	 */
	public LocalCandidate getBase() {
		return this;
	}  
	public InetAddress getObtainedAddress() {
		// Returns the host candidate's IP address, so PriorityCalculator can find the local
		// interface; the relayed address would not be in the interface list.
		return 	_baseCandidate.getAddress().getAddress();
	}
	public TurnServerConnection getTurnConnection() {
		return _connection.getTurnConnection();
	}
	public LocalCandidate getBaseCandidate() {
		return _baseCandidate;
	}
	public ServerConnection getServerConnection() {
		if (_baseCandidate != null) {
			return _baseCandidate.getServerConnection();	
		} else {
			return null;
		}
	}
	public String toString() {
		return  super.toString() + " baseCandidate = " + _baseCandidate;
	}
	public InetSocketAddress getRelatedAddress() {
		return _connection.getReflexiveAddress();
	}


}
