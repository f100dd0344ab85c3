/*
 * Base for blocking-socket client connections: it holds the listener that subclasses notify and
 * renders a connection as its local and remote addresses plus transport.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;

public abstract class SocketClientConnection extends SocketBaseConnection implements ClientConnection{
	protected ConnectionListener _listener;

	public void setListener(ConnectionListener listener) {
		_listener = listener;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Local: ");
		sb.append(this.getLocalAddress());
		sb.append(" Remote: ");
		sb.append(this.getRemoteAddress());
		// TLS is shown only for a secured stream, and any non-stream connection is labelled UDP.
		if (this.isStream()) {
			if (this.isSecured()) {
				sb.append(" (TLS)");
			} else {
				sb.append(" (TCP)");
			}
		} else {
			sb.append(" (UDP)");
		}
		return sb.toString();
	}	
	
}
