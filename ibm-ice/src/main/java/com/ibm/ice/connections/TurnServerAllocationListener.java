/*
 * Callback interface through which a TurnServerConnection reports the outcome of its Allocate
 * request.
 */
package com.ibm.ice.connections;

import java.net.InetSocketAddress;

public interface TurnServerAllocationListener {

	void allocationCreated(TurnServerConnection turnServerConnection, InetSocketAddress allocatedAddress,
			InetSocketAddress reflectedAddress);

	void allocationFailed(TurnServerConnection turnServerConnection);

}
