/*
 * Receives application data arriving on an IceConnection, passed on by dataReceived.
 */
package com.ibm.ice.connections;

import java.nio.ByteBuffer;

public interface IceConnectionDataListener {
	public void onData(ByteBuffer data);
}
