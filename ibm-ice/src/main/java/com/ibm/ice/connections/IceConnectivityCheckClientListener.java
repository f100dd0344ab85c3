/*
 * Receives the result of a check sent by IceConnection.sendConnectivityCheck: success with the
 * mapped address, failure with an error code, or a role conflict.
 */
package com.ibm.ice.connections;

import java.net.InetSocketAddress;

public interface IceConnectivityCheckClientListener {
	
	public void onConnectivityCheckSucceeded(IceConnection iceConnection, InetSocketAddress mappedAddress);
	public void onConnectivityCheckFailed(IceConnection iceConnection, short errorCode);
	public void onConnectivityCheckRoleConflict(IceConnection connection);
}
