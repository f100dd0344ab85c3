/*
 * Local candidate of type srflx: its address is the reflexive address reported by the connection,
 * and its related address is the base host candidate's address. Sending and the priority interface
 * lookup both go through the base host candidate. The passed connection is read only for its
 * reflexive address.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.impl.ConnectionsObject;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LocalServerReflexiveCandidate extends LocalCandidate {

	LocalCandidate _baseCandidate = null; 


	public LocalServerReflexiveCandidate(	LocalCandidate baseHostCandidate, 
											ConnectionsObject connection	)	{
		super( 	connection.getReflexiveAddress(), 
				baseHostCandidate.getProtocol(), 
				baseHostCandidate.getComponentId(), 
				0, 0, CandidateType.srflx,
				baseHostCandidate.getAdapterName()						);
		_baseCandidate = baseHostCandidate;
		// The reference is counted on the base host candidate's connection, since this candidate
		// sends through that connection.
		_baseCandidate.addReferenceToConnections();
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
		return 	_baseCandidate.getAddress().getAddress();
	}

	public InetSocketAddress getRelatedAddress() {
		if (_baseCandidate != null) {
			return _baseCandidate.getAddress();
		} else {
			return null;
		}
	}

}
