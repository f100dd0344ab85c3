/*
 * Connection creation keyed by a transport name; NioAgent returns null rather than throwing for
 * any transport other than udp.
 */
package com.ibm.network.agent.connectivity;

import java.io.IOException;
import java.net.InetSocketAddress;

public interface ConnectionFactory {
	public ClientConnection createClientConnection(
			String transport,
			InetSocketAddress address,
			ConnectionListener listener) throws IOException;

	public ServerConnection createServerConnection(
			String transport,
			InetSocketAddress address,
			ConnectivityListener listener) throws IOException;
}
