package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.io.IOException;

/**
 * A server connection whose channel is served by the {@link NioAgent} selector thread.
 */
public abstract class NioServerConnection implements ServerConnection {

	/**
	 * May be null. NioAgent sets it after the constructor has queued the channel's registration.
	 */
	protected ConnectivityListener _listener;

	public void setListener(ConnectivityListener listener) {
		_listener = listener;
	}

	/** called by the selector thread when the channel can be read */
	protected abstract void onRead() throws IOException;

	/** called by the selector thread when the channel can be written */
	protected abstract void onWrite() throws IOException;

	public String toString() {
		// String.valueOf keeps toString from failing when the address is null.
		return String.valueOf(getServerAddress());
	}
}
