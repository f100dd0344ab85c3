/*
 * Checks relaying through the shared TURN server. Data leaves the relayed address only towards
 * peers with a permission, and peers' answers come back as Data indications or as ChannelData.
 * Channel numbers follow the binding rules. The two static scenarios take any TurnTestClient, so
 * TurnTcpTest reruns them over TCP. The last test drives TurnServerConnection and
 * IceRelayedConnection against the same server.
 */
package com.ibm.turn.server;

import static com.ibm.turn.server.TurnTestClient.address;
import static com.ibm.turn.server.TurnTestClient.errorCode;
import static com.ibm.turn.server.TurnTestClient.peer;
import static com.ibm.turn.server.TurnTestClient.receive;
import static com.ibm.turn.server.TurnTestClient.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.ice.connections.IceRelayedConnection;
import com.ibm.ice.connections.TurnServerAllocationListener;
import com.ibm.ice.connections.TurnServerConnection;
import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.socket.SocketAgent;
import com.ibm.stun.attributes.DataAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.messages.ChannelBindRequest;
import com.ibm.stun.messages.ChannelDataMessage;
import com.ibm.stun.messages.MessageType;
import com.ibm.stun.messages.SendIndication;
import com.ibm.stun.messages.StunMessage;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Permissions, Send and Data indications and channels over UDP, and the project's own TURN client. */
public class TurnRelayTest {

	static ByteBuffer bytes(String text) {
		return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
	}

	static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** permission, Send indication out of the relay, and the peer's answer back as a Data indication; unpermitted data is dropped */
	static void relaysThroughPermission(TurnTestClient client) throws Exception {
		// The stranger differs from the peer only by IP, which is what permissions are keyed on.
		try (DatagramSocket peer = peer("127.0.0.1"); DatagramSocket stranger = peer("127.0.0.2")) {
			InetSocketAddress relayed = client.allocate();
			InetSocketAddress peerAddress = (InetSocketAddress) peer.getLocalSocketAddress();
			client.permit(peerAddress);
			// Sent only after permit has asserted the CreatePermission response.
			client.send(SendIndication.generateIndication(bytes("hello"), peerAddress));
			// the relayed address answers: the peer gets the data from exactly it
			assertEquals("hello", receive(peer, relayed));
			// permissions go by IP: the stranger's 127.0.0.2 has none, so its data must not come before the peer's
			send(stranger, "unpermitted", relayed);
			send(peer, "answer", relayed);
			// next() reads the first message to arrive; a relayed "unpermitted" datagram would
			// come before the answer and fail these checks.
			StunMessage data = client.next();
			assertEquals(MessageType.DATA_INDICATION, data.getType());
			assertEquals(peerAddress, address(data, AttributeType.XOR_PEER_ADDRESS));
			assertEquals("answer", text(((DataAttribute) data.getAttribute(AttributeType.DATA)).getData()));
		}
	}

	/** channel number rules, then ChannelData both ways */
	static void relaysThroughChannel(TurnTestClient client) throws Exception {
		try (DatagramSocket peer = peer("127.0.0.1"); DatagramSocket other = peer("127.0.0.1")) {
			InetSocketAddress relayed = client.allocate();
			InetSocketAddress peerAddress = (InetSocketAddress) peer.getLocalSocketAddress();
			// 0x3FFF is just below the lowest channel number 0x4000, so the bind is refused with
			// 400.
			assertEquals(400, errorCode(client.request(ChannelBindRequest.createRequest(0x3FFF, peerAddress))));
			assertEquals(MessageType.CHANNEL_BIND_RESPONSE, client.request(ChannelBindRequest.createRequest(0x4000, peerAddress)).getType());
			// the same binding again refreshes it; another number for the peer, or another peer for the number, is refused
			assertEquals(MessageType.CHANNEL_BIND_RESPONSE, client.request(ChannelBindRequest.createRequest(0x4000, peerAddress)).getType());
			assertEquals(400, errorCode(client.request(ChannelBindRequest.createRequest(0x4001, peerAddress))));
			assertEquals(400, errorCode(client.request(ChannelBindRequest.createRequest(0x4000,
					(InetSocketAddress) other.getLocalSocketAddress()))));
			// ChannelData on the bound channel reaches the peer from the relayed address.
			client.send(ChannelDataMessage.generateChannelData(bytes("hello"), 0x4000));
			assertEquals("hello", receive(peer, relayed));
			send(peer, "answer", relayed);
			// Read raw rather than with next(), because ChannelData is not a STUN message.
			ByteBuffer received = client.receive();
			assertTrue(StunMessage.isChannelDataMessage(received));
			ChannelDataMessage channelData = new ChannelDataMessage(null, received);
			assertEquals(0x4000, channelData.getChannelNumber());
			assertEquals("answer", text(channelData.getData()));
		}
	}

	@Test
	public void sendAndDataIndicationsNeedAPermission() throws Exception {
		try (TurnTestClient client = TurnTestClient.udp()) {
			relaysThroughPermission(client);
		}
	}

	@Test
	public void channelDataFlowsBothWaysOnABoundChannel() throws Exception {
		try (TurnTestClient client = TurnTestClient.udp()) {
			relaysThroughChannel(client);
		}
	}

	@Test
	public void turnServerConnectionAllocatesAndRelaysToItsDataListener() throws Exception {
		// The same server as the other tests, started once.
		InetSocketAddress server = TurnServerFixture.start();
		// A UDP connection from an ephemeral loopback port to the server.
		ClientConnection udp = new SocketAgent().createServerConnection("udp", new InetSocketAddress("127.0.0.1", 0), null)
				.createConnection(server, null);
		// Holds one report: the listener adds a two-element array on success and an empty one on
		// failure.
		final BlockingQueue<InetSocketAddress[]> allocations = new ArrayBlockingQueue<InetSocketAddress[]>(1);
		TurnServerConnection turn = new TurnServerConnection(udp);
		turn.createAllocation(new TurnServerAllocationListener() {
			public void allocationCreated(TurnServerConnection connection, InetSocketAddress relayed, InetSocketAddress reflexive) {
				allocations.add(new InetSocketAddress[] { relayed, reflexive });
			}

			public void allocationFailed(TurnServerConnection connection) {
				allocations.add(new InetSocketAddress[0]);
			}
		}, false);
		InetSocketAddress[] allocation = allocations.poll(TurnTestClient.TIMEOUT, TimeUnit.MILLISECONDS);
		assertNotNull("no allocation reported", allocation);
		// Two elements means allocationCreated was called, not allocationFailed.
		assertEquals(2, allocation.length);
		// Over loopback the reflexive address is the UDP socket's own local address.
		assertEquals(udp.getLocalAddress(), allocation[1]);
		try (DatagramSocket peer = peer("127.0.0.1")) {
			IceRelayedConnection relayedConnection = new IceRelayedConnection((InetSocketAddress) peer.getLocalSocketAddress(), turn);
			final BlockingQueue<String> received = new ArrayBlockingQueue<String>(1);
			// Decodes only the bytes between position and limit of the received buffer.
			relayedConnection.setDataListener(data -> received.add(new String(data.array(), data.position(), data.remaining(), StandardCharsets.UTF_8)));
			// sent after the CreatePermission on the same socket, so the permission is there when the peer has it
			relayedConnection.send(bytes("hello"));
			assertEquals("hello", receive(peer, allocation[0]));
			send(peer, "answer", allocation[0]);
			assertEquals("answer", received.poll(TurnTestClient.TIMEOUT, TimeUnit.MILLISECONDS));
		} finally {
			// Closes the TURN connection even when an assertion fails.
			turn.close();
		}
	}
}
