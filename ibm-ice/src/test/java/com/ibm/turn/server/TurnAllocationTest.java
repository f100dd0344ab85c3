/*
 * Drives the TURN server shared by the test JVM over UDP with real sockets. It covers Binding,
 * Allocate with its error codes and retransmission, EVEN-PORT reservations, and Refresh lifetimes.
 * Long-term authentication is tested against a second server started on a free port. Each
 * TurnTestClient closes by sending a Refresh with lifetime 0, so an allocation from one test does
 * not linger on a port a later client may get.
 */
package com.ibm.turn.server;

import static com.ibm.turn.server.TurnTestClient.address;
import static com.ibm.turn.server.TurnTestClient.assertAnswer;
import static com.ibm.turn.server.TurnTestClient.errorCode;
import static com.ibm.turn.server.TurnTestClient.header;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.stun.attributes.LifetimeAttribute;
import com.ibm.stun.attributes.NonceAttribute;
import com.ibm.stun.attributes.RealmAttribute;
import com.ibm.stun.attributes.RequestedTransportAttribute;
import com.ibm.stun.attributes.ReservationTokenAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.messages.AllocateRequest;
import com.ibm.stun.messages.MessageType;
import com.ibm.stun.messages.RefreshRequest;
import com.ibm.stun.messages.StunMessage;
import com.ibm.stun.utils.Configuration;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

/** Binding, Allocate and Refresh over UDP against the running TURN server. */
public class TurnAllocationTest {

	@Test
	public void bindingAnswersTheMappedAddress() throws Exception {
		try (TurnTestClient client = TurnTestClient.udp()) {
			ByteBuffer binding = header(MessageType.BINDING_REQUEST);
			// header() leaves the position after 20 bytes with length 0; the flip makes the bare
			// header the whole message.
			binding.flip();
			StunMessage answer = client.request(binding);
			assertEquals(MessageType.BINDING_RESPONSE, answer.getType());
			// Over loopback the server sees the client's socket directly, so the reflexive address
			// equals its local one.
			assertEquals(client.getLocalAddress(), address(answer, AttributeType.XOR_MAPPED_ADDRESS));
		}
	}

	@Test
	public void allocateAnswersRelayLifetimeAndMappedAddressAndAgainOnRetransmission() throws Exception {
		try (TurnTestClient client = TurnTestClient.udp()) {
			ByteBuffer allocate = AllocateRequest.createRequest(300, false, false, null, false).toByteBuffer();
			StunMessage answer = client.request(allocate);
			assertAnswer(MessageType.ALLOCATE_RESPONSE, answer);
			// that the relay answers there: TurnRelayTest
			InetSocketAddress relayed = address(answer, AttributeType.XOR_RELAYED_ADDRESS);
			assertEquals(Configuration.instance().getProperty("turn.relay.address"), relayed.getAddress().getHostAddress());
			assertEquals(300, ((LifetimeAttribute) answer.getAttribute(AttributeType.LIFETIME)).getLifetime());
			assertEquals(client.getLocalAddress(), address(answer, AttributeType.XOR_MAPPED_ADDRESS));
			// The same bytes and transaction id again: a retransmission must get the same relayed
			// address, unlike the new Allocate below that gets 437.
			answer = client.request(allocate);
			assertAnswer(MessageType.ALLOCATE_RESPONSE, answer);
			assertEquals(relayed, address(answer, AttributeType.XOR_RELAYED_ADDRESS));
		}
	}

	@Test
	public void allocateErrors() throws Exception {
		// Without REQUESTED-TRANSPORT the server answers 400.
		ByteBuffer noTransport = header(MessageType.ALLOCATE_REQUEST);
		noTransport.flip();
		assertEquals(400, allocateError(noTransport));
		ByteBuffer tcp = header(MessageType.ALLOCATE_REQUEST);
		// TCP as the requested transport is answered with 442.
		RequestedTransportAttribute.dump(tcp, RequestedTransportAttribute.TRANSPORT_TCP);
		tcp.flip();
		assertEquals(442, allocateError(tcp));
		assertEquals(440, allocateError(AllocateRequest.createRequest(0, false, false, null, true).toByteBuffer()));
		assertEquals(400, allocateError(AllocateRequest.createRequest(0, true, false, new byte[8], false).toByteBuffer()));
		try (TurnTestClient client = TurnTestClient.udp()) {
			client.allocate();
			// A second Allocate with a new transaction id, on a client that already has an
			// allocation, is refused with 437.
			StunMessage answer = client.request(AllocateRequest.createRequest(0, false, false, null, false).toByteBuffer());
			assertEquals(MessageType.ALLOCATE_ERROR_RESPONSE, answer.getType());
			assertEquals(437, errorCode(answer));
		}
	}

	/**
	 * A fresh client per call, so no earlier allocation decides the code; close frees anything
	 * that was allocated.
	 */
	private static int allocateError(ByteBuffer request) throws Exception {
		try (TurnTestClient client = TurnTestClient.udp()) {
			StunMessage answer = client.request(request);
			assertEquals(MessageType.ALLOCATE_ERROR_RESPONSE, answer.getType());
			return errorCode(answer);
		}
	}

	@Test
	public void evenPortReservesTheNextPortForItsToken() throws Exception {
		try (TurnTestClient first = TurnTestClient.udp(); TurnTestClient second = TurnTestClient.udp();
				TurnTestClient third = TurnTestClient.udp()) {
			// EVEN-PORT as RFC 5766 14.6 has it: R is the first bit
			ByteBuffer even = header(MessageType.ALLOCATE_REQUEST);
			RequestedTransportAttribute.dump(even, RequestedTransportAttribute.TRANSPORT_UDP);
			// The attribute declares length 1, but its value word takes 4 bytes because of
			// padding; 0x80000000 sets only the top bit.
			even.putShort(AttributeType.EVEN_PORT.getType()).putShort((short) 1).putInt(0x80000000);
			// header() wrote 0 as the length, so it is patched with the attribute bytes after the
			// 20-byte header before the flip.
			even.putShort(2, (short) (even.position() - 20)).flip();
			StunMessage answer = first.request(even);
			assertAnswer(MessageType.ALLOCATE_RESPONSE, answer);
			int port = address(answer, AttributeType.XOR_RELAYED_ADDRESS).getPort();
			// The requested even port.
			assertEquals(0, port % 2);
			ReservationTokenAttribute token = (ReservationTokenAttribute) answer.getAttribute(AttributeType.RESERVATION_TOKEN);
			assertNotNull(token);
			// Another client presents the token and must get the port just above the reserved even
			// one.
			ByteBuffer reserved = AllocateRequest.createRequest(0, false, false, token.getReservationToken(), false).toByteBuffer();
			answer = second.request(reserved);
			assertAnswer(MessageType.ALLOCATE_RESPONSE, answer);
			assertEquals(port + 1, address(answer, AttributeType.XOR_RELAYED_ADDRESS).getPort());
			// a token is good for one allocation
			assertEquals(508, errorCode(third.request(reserved)));
		}
	}

	@Test
	public void withAuthenticationTheTurnRequestsTakeLongTermCredentials() throws Exception {
		Configuration configuration = Configuration.instance();
		InetSocketAddress server;
		// Binds an ephemeral port and closes the socket to learn a port number for the second
		// server.
		try (DatagramSocket free = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
			server = (InetSocketAddress) free.getLocalSocketAddress();
		}
		String port = configuration.getProperty("turn.port");
		// Set before start so the new server runs with a user, authentication and its own port.
		configuration.getProperties().setProperty("turn.user.alice", "secret");
		configuration.getProperties().setProperty("turn.authentication", "true");
		configuration.getProperties().setProperty("turn.port", String.valueOf(server.getPort()));
		try {
			new TurnServer().start();
		} finally {
			// Put back after start, even if start throws, so the fixture and later servers see the
			// usual settings.
			configuration.getProperties().setProperty("turn.authentication", "false");
			configuration.getProperties().setProperty("turn.port", port);
		}
		try (TurnTestClient client = TurnTestClient.udp(server)) {
			StunMessage answer = client.request(AllocateRequest.createRequest(0, false, false, null, false).toByteBuffer());
			// The first request has no credentials and gets 401 with the REALM and NONCE used
			// below.
			assertEquals(401, errorCode(answer));
			String realm = ((RealmAttribute) answer.getAttribute(AttributeType.REALM)).getStringValue();
			String nonce = ((NonceAttribute) answer.getAttribute(AttributeType.NONCE)).getStringValue();
			// A wrong password gets 401 again; the right password with a nonce the server did not
			// issue gets 438.
			assertEquals(401, errorCode(client.request(authenticated(true, "alice", "wrong", nonce, realm))));
			assertEquals(438, errorCode(client.request(authenticated(true, "alice", "secret", "nonce1", realm))));
			assertAnswer(MessageType.ALLOCATE_RESPONSE, client.request(authenticated(true, "alice", "secret", nonce, realm)));
			// A Refresh with lifetime 0 and the same credentials frees the allocation.
			assertAnswer(MessageType.REFRESH_RESPONSE, client.request(authenticated(false, "alice", "secret", nonce, realm)));
		}
	}

	/** an Allocate, or a Refresh that frees the allocation, with long-term credentials */
	private static ByteBuffer authenticated(boolean allocate, final String user, final String password, final String nonce,
			final String realm) {
		// Each request is built in an instance initializer so it can call init and addAttribute on
		// the new message.
		StunMessage request = allocate ? new AllocateRequest() {
			{
				init(user, password, nonce, realm);
				addAttribute(new RequestedTransportAttribute(RequestedTransportAttribute.TRANSPORT_UDP));
			}
		} : new RefreshRequest() {
			{
				init(user, password, nonce, realm);
				addAttribute(new LifetimeAttribute(0));
			}
		};
		return request.toByteBuffer();
	}

	@Test
	public void refreshSetsTheLifetimeAndZeroFreesTheAllocation() throws Exception {
		try (TurnTestClient client = TurnTestClient.udp()) {
			InetSocketAddress relayed = client.allocate();
			// A lifetime of 120 is accepted as asked.
			StunMessage answer = client.request(RefreshRequest.createRequest(120).toByteBuffer());
			assertEquals(MessageType.REFRESH_RESPONSE, answer.getType());
			assertEquals(120, ((LifetimeAttribute) answer.getAttribute(AttributeType.LIFETIME)).getLifetime());
			answer = client.request(RefreshRequest.createRequest(7200).toByteBuffer());
			// 7200 is answered as 3600, so longer requests are capped.
			assertEquals(3600, ((LifetimeAttribute) answer.getAttribute(AttributeType.LIFETIME)).getLifetime());
			answer = client.request(RefreshRequest.createRequest(0).toByteBuffer());
			assertEquals(MessageType.REFRESH_RESPONSE, answer.getType());
			assertEquals(0, ((LifetimeAttribute) answer.getAttribute(AttributeType.LIFETIME)).getLifetime());
			// Binding the former relayed address proves the server released the port.
			bindWhenFree(relayed).close();
			answer = client.request(RefreshRequest.createRequest(60).toByteBuffer());
			assertEquals(MessageType.REFRESH_ERROR_RESPONSE, answer.getType());
			// With the allocation gone, a Refresh finds none and gets 437.
			assertEquals(437, errorCode(answer));
		}
	}

	/** the relay socket closes on its own writer thread: bind as soon as it has */
	private static DatagramSocket bindWhenFree(InetSocketAddress address) throws Exception {
		// Retries every 10 ms while the port is still bound, and fails once TIMEOUT has passed.
		long deadline = System.currentTimeMillis() + TurnTestClient.TIMEOUT;
		while (true) {
			try {
				return new DatagramSocket(address);
			} catch (BindException e) {
				assertTrue("relay port still bound: " + address, System.currentTimeMillis() < deadline);
				Thread.sleep(10);
			}
		}
	}
}
