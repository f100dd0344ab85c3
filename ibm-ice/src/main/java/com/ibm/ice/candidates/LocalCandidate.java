package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ProtocolType;
import com.ibm.ice.impl.ConnectionsObject;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A LocalCandidate object equivalent to the definition of a {@link Candidate} in RFC 5245, but with a few added features:
 * <ul>
 * <li>Holds a handle to a server connection to be used to send and receive packet to and from the candidate (e.g. DirectSocketServer if the candidate
 * is HOST or STUN Server Connection if it's a Server Reflexive candidate)</li>
 * <li>Provides a utility method to check of the candidate can be paired with a remote candidate</li>
 * </ul>
 */
public class LocalCandidate extends Candidate {

	/**
	 * Null when the constructor without a ConnectionsObject is used; getServerConnection and
	 * addReferenceToConnections then throw NullPointerException unless a subclass overrides them.
	 */
	private ConnectionsObject _connection = null;
	private String _adapterName = null;

	/**
	 * Local candidates Constructor.  
	 * It adds a reference to ConnectionsObject.  
	 * 
	 * @param addr The candidate address.
	 * @param protocol The protocol of the connection.
	 * @param componentId The id of the component.
	 * @param priority The priority of the candidate.
	 * @param foundation The foundation of the candidate.
	 * @param candidateType The type (as defined in {@link CandidateType}) of the candidate.
	 * @param connection A ConnectionObject handle.
	 * @param adapterName
	 */
	public LocalCandidate(	InetSocketAddress addr, 
							ProtocolType protocol, 
							int componentId,
							long priority,
							int foundation,
							CandidateType candidateType,
							ConnectionsObject connection,
							String adapterName) {
		super(addr, protocol, componentId, priority, foundation, candidateType);
		_connection = connection;
		_adapterName = adapterName;
		// Each candidate holding this ConnectionsObject adds one reference, so the shared
		// connection counts every candidate that sends through it.
		addReferenceToConnections();
	}

	/**
	 * Local candidates Constructor.
	 * 
	 * @param addr The candidate address.
	 * @param protocol The protocol of the connection.
	 * @param componentId The id of the component.
	 * @param priority The priority of the candidate.
	 * @param foundation The foundation of the candidate.
	 * @param candidateType The type (as defined in {@link CandidateType}) of the candidate.
	 * @param adapterName
	 */
	public LocalCandidate(	InetSocketAddress addr, 
							ProtocolType protocol, 
							int componentId,
							long priority,
							int foundation,
							CandidateType candidateType,
							String adapterName) {
		super(addr, protocol, componentId, priority, foundation, candidateType);
		_adapterName = adapterName;
	}

	/**
	 * Gets the server connection use for this local candidate to send/receive packets. This can be a dedicated socket (i.e. {@link DirectSocketServer} or
	 * a STUN Server Connection.
	 * 
	 * @return server connection 
	 */
	public ServerConnection getServerConnection() {
		return _connection.getServerConnection();	
	}

	/**
	 * Called by the first constructor and by server reflexive candidates on their host base; each
	 * call adds one more reference.
	 */
	public void addReferenceToConnections() {
		_connection.addReference();
	}

	/**
	 * Returns the base of this candidate; a plain local candidate is its own base.
	 * @return the base candidate
	 */
	public LocalCandidate getBase() {
		// Host candidates are their own base; reflexive subclasses return the candidate they were
		// derived from.
		return this;
	}

	/**
	 * Returns and object encapsulating relevant candidate information in a string
	 */
	public String toString() {
		// Goes through getBase(), so a derived candidate prints its base's address, while a host
		// candidate prints its own address twice.
		return  super.toString() + " BaseAddress " + getBase().getAddress();
	}

	/**
	 * This function is used to obtain the address of the local interface
	 * 
	 * @return ip address
	 */
	public InetAddress getObtainedAddress() {
		return 	this.getAddress().getAddress(); 
	}

	/**
	 * Checks if the current local candidate can be paired with a remote candidate. Candidates pairing can only happen if both IPv4
	 * candidate or both IPv6 candidates and if their component IDs correspond  
	 * 
	 * @param remoteCandidate An existing remote candidate that we wish to pair with the current local candidate.
	 * @return true / false
	 */
	public boolean canBePaired(Candidate remoteCandidate) {
		boolean canBePaired = false;

		// Only component ID and address family are compared; protocol and candidate type do not
		// affect pairing.
		if ((getComponentId() == remoteCandidate.getComponentId()) && (isIpv4Address() == remoteCandidate.isIpv4Address())) {
			canBePaired  = true;
		}
		return canBePaired;
	}

	public String getAdapterName() {
		return _adapterName;
	}

}
