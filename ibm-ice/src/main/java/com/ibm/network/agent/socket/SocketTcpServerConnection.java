/*
 * Listens on a bound ServerSocket with one daemon thread that accepts until the socket is closed.
 * Each accepted socket becomes a SocketTcpClientConnection, announced to the current connectivity
 * listener before its reader starts. createConnection opens an independent outgoing socket to the
 * destination and does not use the listening socket.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class SocketTcpServerConnection extends SocketServerConnection implements Runnable {
	private static final String CLASS_NAME = SocketTcpServerConnection.class.getName();
	private static final Logger c_logger = Logger.getLogger(CLASS_NAME);

	private ServerSocket _serverSocket;

	protected SocketTcpServerConnection(InetSocketAddress address) throws IOException {
		try {
			_serverSocket = new ServerSocket();
			_serverSocket.bind(address);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		// Accepting begins as soon as construction ends, so a connection accepted before
		// setListener runs is announced to no listener.
		Thread listenerThread = new Thread(this);
		listenerThread.setDaemon(true);
		listenerThread.start();
	}

	public InetSocketAddress getServerAddress() {
		return ( InetSocketAddress)_serverSocket.getLocalSocketAddress();
	}

	public void close() {
		try {
			_serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void run() {

		while (true) {
			try {
				Socket socket = _serverSocket.accept();
				c_logger.info("Received new socket: " + socket.toString());
				// Not stored here; the object stays reachable through its own reader and writer
				// threads.
				new SocketTcpClientConnection(socket, _listener);
			} catch (SocketException se) {
				// accept() throws a SocketException once the server socket has been closed
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public ClientConnection createConnection(
			InetSocketAddress destination,
			ConnectionListener listener) {
		c_logger.info("Create client connection: " + destination.toString());

		SocketTcpClientConnection tcpConnection;
		try {
			tcpConnection =
				new SocketTcpClientConnection(destination, listener);
		} catch (IOException e) {
			// Wrapped in UncheckedIOException because this method declares no checked exceptions.
			throw new UncheckedIOException(e);
		}

		return tcpConnection;
	}

	/**
	 * TCP client connections are not tracked here, so there is nothing to remove.
	 */
	@Override
	public void removeConnection(ClientConnection clientConnection) {
	}

	public void send(ByteBuffer buff, InetSocketAddress destination) {
	}

}
