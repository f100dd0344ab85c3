/*
 * Builds blocking-socket connections by transport name, matching "tcp" or "udp" without regard to
 * case. A UDP client gets its own server connection bound to a system-chosen port on the wildcard
 * address, and the client connection is created from it. An unknown transport name yields null
 * rather than an exception.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionFactory;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketAgent implements ConnectionFactory {
    private static final String CLASS_NAME = SocketAgent.class.getName();
    private static final Logger c_logger = 
    		Logger.getLogger(CLASS_NAME);


    public ClientConnection createClientConnection(
    		String transport, 
    		InetSocketAddress address,
    		ConnectionListener listener) throws IOException {
        if (c_logger.isLoggable(Level.FINER))
        {
        	c_logger.finer(
        			"Creating client connection: " + 
        					transport + "/" + 
        					address);
        }
        SocketClientConnection clientConnection = null;
        // A TCP client connects during construction and starts its reader and writer threads
        // before this method returns.
        if ("tcp".equalsIgnoreCase(transport)) {
            clientConnection = 
					new SocketTcpClientConnection(
                    address, listener);
        } else if ("udp".equalsIgnoreCase(transport)) {
            // Port 0 on the wildcard address, so every UDP client connection made here has its own
            // socket on a port the system picks. That server connection gets no connectivity
            // listener here.
            SocketUdpServerConnection serverConnection =
                     new SocketUdpServerConnection(new InetSocketAddress(0));
            clientConnection =
                    serverConnection.createConnection(address, listener);
        }
        // Null when the transport is neither tcp nor udp.
        return clientConnection;
    }

    public ServerConnection createServerConnection(
    		String transport, 
    		InetSocketAddress address,
    		ConnectivityListener listener) throws IOException {
        if (c_logger.isLoggable(Level.FINER))
        {
        	c_logger.finer(
        			"Creating server connection: " + 
        					transport + "/" + address);
        }
    	SocketServerConnection serverConnection = null;
        if ("tcp".equalsIgnoreCase(transport)) {
            // The TCP server starts accepting at once, before the listener below is set.
            serverConnection = 
					new SocketTcpServerConnection(
                    address);
        } else if ("udp".equalsIgnoreCase(transport)) {
            serverConnection = 
                    new SocketUdpServerConnection(address);
        }
        // The listener is set only when both a connection and a listener exist; otherwise the
        // server keeps a null listener.
        if (serverConnection != null && listener != null) {
        	serverConnection.setListener(listener);
        }
        return serverConnection;
    }

}
