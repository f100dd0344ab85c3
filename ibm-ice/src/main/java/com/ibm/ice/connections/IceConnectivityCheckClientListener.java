package com.ibm.ice.connections;

import java.net.InetSocketAddress;

public interface IceConnectivityCheckClientListener {
	
	public void onConnectivityCheckSucceded(IceConnection iceConnection, InetSocketAddress mappedAddress);
	public void onConnectivityCheckFailed(IceConnection iceConnection, short errorCode);
	public void onConnectivityCheckRoleConflict(IceConnection connection);
}
