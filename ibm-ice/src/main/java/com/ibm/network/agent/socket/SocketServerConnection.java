/*
 * Base for blocking-socket server connections: it keeps the connectivity listener and prints as
 * the bound server address.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.ServerConnection;

public abstract class SocketServerConnection extends SocketBaseConnection implements ServerConnection {

	/**
	 * Null until setListener is called.
	 */
	protected ConnectivityListener _listener;

	public void setListener(ConnectivityListener listener) {
		_listener = listener;
	}

	public String toString() {
		return this.getServerAddress().toString();
	}	

}
