/*
 * Local candidate of type prflx whose transport is borrowed from a base local candidate: sends go
 * through the base's server connection, and the interface address used for priority comes from the
 * base. The base may be a host, server reflexive or relayed candidate.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.impl.ConnectionsEngine;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LocalPeerReflexiveCandidate extends LocalCandidate {

	LocalCandidate _baseCandidate = null; 

	public LocalPeerReflexiveCandidate(	LocalCandidate localCandidate, 
										InetSocketAddress mappedAddress, 
										String adapterName	) {
		// Priority and foundation start at 0. PriorityCalculator.calculatePriority later looks up
		// getObtainedAddress in the interface list and calls setPriority.
		super(	mappedAddress,
				localCandidate.getProtocol(),
				localCandidate.getComponentId(),
				0, 0, CandidateType.prflx, adapterName	);
		_baseCandidate = localCandidate;
		
		// Registers another reference on the connection, keyed by the base's server address.
		ConnectionsEngine.getInstance().addReferenceToConnection(_baseCandidate.getServerConnection().getServerAddress());
	}
	public LocalCandidate getBase() {
		return _baseCandidate;
	}  
	public ServerConnection getServerConnection() {
		if (_baseCandidate != null) {
			return _baseCandidate.getServerConnection();	
		} else {
			return null;
		}
	}
	public InetAddress getObtainedAddress() {
		// A relayed base's own address is its allocated address, so its getObtainedAddress is used
		// instead, which returns the host address beneath the relay.
		if (_baseCandidate.getCandidateType()== CandidateType.relay)
			return 	_baseCandidate.getObtainedAddress();
		else
			return 	_baseCandidate.getAddress().getAddress(); 
	}

}
