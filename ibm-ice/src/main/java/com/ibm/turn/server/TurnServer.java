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
		// The main thread waits on the server's monitor so the process stays up while the
		// connections serve clients.
		synchronized (server) {
			server.wait();
		}
	}

	public void start() throws IOException {
		Configuration configuration = Configuration.instance();
		InetSocketAddress address = new InetSocketAddress(configuration.getProperty("turn.address"),
				configuration.getIntegerProperty("turn.port"));
		// RFC 5766 4: the TURN requests take the long-term credentials of turn.user.NAME=PASSWORD
		// when turn.authentication is true; the ICE agent has none to give, so it is off by default
		Usage.AuthenticationType authentication = configuration.getBooleanProperty("turn.authentication") ?
				Usage.AuthenticationType.LONG_TERM : Usage.AuthenticationType.NONE;
		Usage usage = new Usage(false);
		// Binding is never authenticated, so plain STUN binding works whatever turn.authentication
		// says.
		usage.setServerMethodUsage(MessageMethod.BINDING, false, Usage.AuthenticationType.NONE);
		usage.setServerMethodUsage(MessageMethod.ALLOCATE, false, authentication);
		usage.setServerMethodUsage(MessageMethod.REFRESH, false, authentication);
		usage.setServerMethodUsage(MessageMethod.CREATE_PERMISSION, false, authentication);
		usage.setServerMethodUsage(MessageMethod.CHANNEL_BIND, false, authentication);
		// RFC 5766 indications carry no credentials, so Send cannot be authenticated.
		usage.setServerMethodUsage(MessageMethod.SEND, false, Usage.AuthenticationType.NONE);
		// The handler must exist before the connections are created, because connectionCreated
		// gives it to every new client.
		_messageHandler = new TurnMessageHandler(usage);
		SocketAgent agent = new SocketAgent();
		// UDP and TCP listen on the same configured address and port.
		ServerConnection udp = agent.createServerConnection("udp", address, this);
		ServerConnection tcp = agent.createServerConnection("tcp", address, this);
		System.out.println("TURN server listening on udp " + udp.getServerAddress() +
				" and tcp " + tcp.getServerAddress() +
				", relaying on " + configuration.getProperty("turn.relay.address") +
				(authentication == Usage.AuthenticationType.NONE ? ", without authentication" : ", with long-term credentials"));
	}

	/** a new client: its messages go to the TURN message handler */
	public void connectionCreated(ClientConnection connection) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("New client connection: " + connection);
		}
		// All client connections share this one handler.
		connection.setListener(_messageHandler);
	}
}
