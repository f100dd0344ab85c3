package com.ibm.network.agent.connectivity;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A ConnectivityListener that keeps the peers a server connection announces
 * and collects what they send.
 */
public class AnnouncedPeers implements ConnectivityListener {
	/**
	 * Port 0 lets the system pick a free port on the loopback address.
	 */
	public static final InetSocketAddress LOOPBACK = new InetSocketAddress("127.0.0.1", 0);

	/**
	 * Filled from connection callbacks while the test reads it, hence a copy-on-write list.
	 */
	public final List<ClientConnection> _peers = new CopyOnWriteArrayList<ClientConnection>();
	public final CollectingListener _received = new CollectingListener();

	public void connectionCreated(ClientConnection connection) {
		_peers.add(connection);
		// Every peer shares one collector, so _received holds what all peers sent, in arrival
		// order.
		connection.setListener(_received);
	}

	public static ByteBuffer ascii(String text) {
		return ByteBuffer.wrap(text.getBytes());
	}

	/**
	 * A UDP server connection and a client connection of the factory exchange
	 * data both ways; the client is announced once, as one new peer.
	 */
	public static void checkUdpExchange(ConnectionFactory factory) throws Exception {
		AnnouncedPeers atServer = new AnnouncedPeers();
		ServerConnection server = factory.createServerConnection("udp", LOOPBACK, atServer);
		CollectingListener atClient = new CollectingListener();
		ClientConnection client = factory.createClientConnection("udp", server.getServerAddress(), atClient);
		client.send(ascii("ping"));
		client.send(ascii("pong"));
		// 8 bytes is "ping" plus "pong"; the text also shows they came in order.
		assertEquals("pingpong", atServer._received.await(8));
		// Both datagrams came from one client address, so exactly one peer must have been
		// announced.
		assertEquals(1, atServer._peers.size());
		ClientConnection peer = atServer._peers.get(0);
		assertEquals(client.getLocalAddress().getPort(), peer.getRemoteAddress().getPort());
		peer.send(ascii("back"));
		assertEquals("back", atClient.await(4));
		client.close();
		server.close();
	}
}
