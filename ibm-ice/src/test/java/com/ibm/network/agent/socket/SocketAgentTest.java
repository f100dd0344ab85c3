/*
 * Tests SocketAgent connections on loopback: the shared UDP exchange, UDP sending on after one
 * datagram fails, TCP delivering back-to-back messages with exactly their bytes, a TCP read buffer
 * that stays below what it reads, and bind and connect failures thrown to the caller. Received
 * data is read through CollectingListener.await, which waits at most 5 s for the expected byte
 * count.
 */
package com.ibm.network.agent.socket;

import static com.ibm.network.agent.connectivity.AnnouncedPeers.LOOPBACK;
import static com.ibm.network.agent.connectivity.AnnouncedPeers.ascii;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.network.agent.connectivity.AnnouncedPeers;
import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.CollectingListener;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;

import org.junit.Test;

public class SocketAgentTest {
	private SocketAgent _agent = new SocketAgent();

	@Test
	public void udpServerAndClientExchangeDataBothWays() throws Exception {
		AnnouncedPeers.checkUdpExchange(_agent);
	}

	@Test
	public void udpSendsOnAfterADatagramFailsToGo() throws Exception {
		AnnouncedPeers atServer = new AnnouncedPeers();
		ServerConnection server = _agent.createServerConnection("udp", LOOPBACK, atServer);
		ClientConnection client = _agent.createClientConnection("udp", server.getServerAddress(), null);
		// 70000 bytes is above the largest IPv4 UDP payload of 65,507 bytes, so this send cannot
		// go out; the next one must still arrive.
		client.send(ByteBuffer.allocate(70000)); // larger than any datagram
		client.send(ascii("ping"));
		// Exactly "ping" also shows nothing of the oversized buffer reached the server.
		assertEquals("ping", atServer._received.await(4));
		client.close();
		server.close();
	}

	@Test
	public void tcpDeliversBackToBackMessagesWithOnlyTheirContent() throws Exception {
		AnnouncedPeers atServer = new AnnouncedPeers();
		ServerConnection server = _agent.createServerConnection("tcp", LOOPBACK, atServer);
		CollectingListener atClient = new CollectingListener();
		ClientConnection client = _agent.createClientConnection("tcp", server.getServerAddress(), atClient);
		// After flip the limit is 5, so only "hello" may be sent, not the 195 zero bytes behind
		// it; "helloworld" checks that.
		ByteBuffer large = ByteBuffer.allocate(200);
		large.put("hello".getBytes()).flip();
		client.send(large);
		client.send(ascii("world"));
		assertEquals("helloworld", atServer._received.await(10));
		// One TCP connection is announced as one peer.
		assertEquals(1, atServer._peers.size());
		atServer._peers.get(0).send(ascii("back"));
		assertEquals("back", atClient.await(4));
		client.close();
		server.close();
	}

	@Test
	public void tcpReadBufferDoesNotGrowWithWhatIsRead() throws Exception {
		AnnouncedPeers atServer = new AnnouncedPeers();
		ServerConnection server = _agent.createServerConnection("tcp", LOOPBACK, atServer);
		ClientConnection client = _agent.createClientConnection("tcp", server.getServerAddress(), null);
		// 100000 zero bytes; the server must collect them all before the buffer size is checked.
		client.send(ByteBuffer.allocate(100000));
		assertEquals(100000, atServer._received.await(100000).length());
		// CollectingListener consumes what it reads, so a peer buffer smaller than the 100000
		// bytes shows it is reused rather than grown.
		assertTrue(atServer._peers.get(0).getData().capacity() < 100000);
		client.close();
		server.close();
	}

	@Test
	public void tcpBindAndConnectFailuresReachTheCaller() throws Exception {
		ServerConnection server = _agent.createServerConnection("tcp", LOOPBACK, null);
		InetSocketAddress taken = server.getServerAddress();
		try {
			// A second server on the address still held must throw BindException from
			// createServerConnection itself.
			_agent.createServerConnection("tcp", taken, null);
			fail("a second server on " + taken);
		} catch (BindException expected) {
		}
		server.close();
		// a closed server socket still takes a connect while its accepting thread wakes: one that never accepted
		ServerSocket closed = new ServerSocket(0, 1, LOOPBACK.getAddress());
		InetSocketAddress refused = (InetSocketAddress) closed.getLocalSocketAddress();
		closed.close();
		try {
			// The refused connect must throw ConnectException to the caller, though a listener is
			// given.
			_agent.createClientConnection("tcp", refused, new CollectingListener());
			fail("connected to " + refused + " where nothing listens");
		} catch (ConnectException expected) {
		}
	}
}
