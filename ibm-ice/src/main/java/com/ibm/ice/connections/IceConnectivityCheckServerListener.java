/*
 * Called by IceConnection.requestReceived for each new ICE binding request, with the attributes
 * parsed from it.
 */
package com.ibm.ice.connections;

public interface IceConnectivityCheckServerListener {
	public void onConnectivityCheckRequest(IceConnection iceConnection, 
			int priority, 
			boolean useCandidate, 
			boolean isControlling,
			boolean isControlled,
			long tieBreaker,
			String userName);
}
