package com.ibm.turn.server;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.ServerConnection;
import com.ibm.network.agent.socket.SocketAgent;
import com.ibm.stun.messages.MessageMethod;
import com.ibm.stun.utils.Configuration;
import com.ibm.stun.utils.Usage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the TURN server (RFC 5766) on the address and port of stun.properties
 * (turn.address, turn.port), over UDP and TCP, and runs until stopped.
 */
public class TurnServer implements ConnectivityListener {
	private static final String CLASS_NAME = TurnServer.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private TurnMessageHandler _messageHandler;

	public static void main(String[] args) throws IOException, InterruptedException {
		TurnServer server = new TurnServer();
		server.start();
		synchronized (server) {
			server.wait();
		}
	}

	public void start() throws IOException {
		Configuration configuration = Configuration.instance();
		InetSocketAddress address = new InetSocketAddress(configuration.getProperty("turn.address"),
				configuration.getIntegerProperty("turn.port"));
		Usage usage = new Usage(false);
		usage.setServerMethodUsage(MessageMethod.BINDING, false, Usage.AuthenticationType.NONE);
		usage.setServerMethodUsage(MessageMethod.ALLOCATE, false, Usage.AuthenticationType.NONE);
		usage.setServerMethodUsage(MessageMethod.REFRESH, false, Usage.AuthenticationType.NONE);
		usage.setServerMethodUsage(MessageMethod.CREATE_PERMISSION, false, Usage.AuthenticationType.NONE);
		usage.setServerMethodUsage(MessageMethod.CHANNEL_BIND, false, Usage.AuthenticationType.NONE);
		usage.setServerMethodUsage(MessageMethod.SEND, false, Usage.AuthenticationType.NONE);
		_messageHandler = new TurnMessageHandler(usage);
		SocketAgent agent = new SocketAgent();
		ServerConnection udp = agent.createServerConnection("udp", address, this);
		ServerConnection tcp = agent.createServerConnection("tcp", address, this);
		System.out.println("TURN server listening on udp " + udp.getServerAddress() +
				" and tcp " + tcp.getServerAddress() +
				", relaying on " + configuration.getProperty("turn.relay.address"));
	}

	/** a new client: its messages go to the TURN message handler */
	public void connectionCreated(ClientConnection connection) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("New client connection: " + connection);
		}
		connection.setListener(_messageHandler);
	}
}
