/*
 * Tests how BaseStunConnection handles incoming bytes. A request the usage cannot serve gets an
 * error response on the same connection, carrying the request's transaction id. Over a stream
 * connection, one buffer holding several messages is split by header lengths. Each served request
 * reaches requestReceived in order, messages not handled here are stepped past, and an incomplete
 * tail stays in the buffer. Messages are hand-built raw headers, and the Sent connection captures
 * whatever the connection writes back.
 */
package com.ibm.stun.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.stun.attributes.ErrorCodeAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.attributes.UnknownAttributesAttribute;
import com.ibm.stun.messages.MessageMethod;
import com.ibm.stun.messages.StunMessage;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.utils.Usage.AuthenticationType;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BaseStunConnectionTest implements PasswordsManager {
	/**
	 * Binding is served without authentication and Refresh only with short-term credentials; no
	 * other method is set, which is why Allocate gets 400.
	 */
	private final Usage _usage = new Usage(false);
	private final List<StunRequest> _requests = new ArrayList<StunRequest>();
	/**
	 * Collects the requests the connection hands up, so the tests can count them and check their
	 * order.
	 */
	private final BaseStunConnection _stun = new BaseStunConnection(_usage, this) {
		public void requestReceived(StunRequest request) {
			_requests.add(request);
		}
	};

	public BaseStunConnectionTest() {
		_usage.setServerMethodUsage(MessageMethod.BINDING, false, AuthenticationType.NONE);
		_usage.setServerMethodUsage(MessageMethod.REFRESH, false, AuthenticationType.SHORT_TERM);
	}

	public String getShortTermPassword(String username) {
		// No user has a short-term password, so a Refresh can never authenticate here.
		return null;
	}

	public String getLongTermPassword(String username) {
		return null;
	}

	/** a message with the given type and already padded attribute bytes */
	private static ByteBuffer message(int type, int... attributes) {
		// A 20-byte header followed by the attribute bytes as given; the caller pads them to a
		// multiple of 4.
		ByteBuffer message = ByteBuffer.allocate(20 + attributes.length);
		// The length field is the attribute byte count, for example 12 for the unknown-attribute
		// request below.
		message.putShort((short) type).putShort((short) attributes.length).putInt(StunMessage.MagicCookie);
		message.put(TransactionId.generateTransactionId());
		for (int b : attributes) {
			message.put((byte) b);
		}
		message.flip();
		return message;
	}

	/** hands the request to the connection and reads back the error response it answers */
	private StunMessage answer(ByteBuffer request, int code) {
		Sent connection = new Sent(false);
		_stun.onData(connection, request);
		// Each rejected request must produce exactly one response and nothing else.
		assertEquals(1, connection._sent.size());
		// Parsed with the same usage and password manager as the connection.
		StunMessage response = StunMessage.createStunMessage(null, connection._sent.get(0), _usage, this);
		assertTransactionId(request, response.getTransactionId());
		assertEquals(code, ((ErrorCodeAttribute) response.getAttribute(AttributeType.ERROR_CODE)).getCode());
		return response;
	}

	private static void assertTransactionId(ByteBuffer message, byte[] transactionId) {
		// The transaction id is header bytes 8 to 19; reading array() relies on the buffer being
		// allocated here with offset 0.
		assertArrayEquals(Arrays.copyOfRange(message.array(), 8, 20), transactionId);
	}

	@Test
	public void requestsThatCannotBeServedAreAnsweredWithTheirError() {
		answer(message(0x0003), 400); // ALLOCATE: not in the usage
		answer(message(0x0004), 401); // REFRESH: short-term, without MESSAGE-INTEGRITY
		// an unknown comprehension-required attribute, 5 bytes long and padded to 8
		StunMessage response = answer(message(0x0001, 0, 0x30, 0, 5, 1, 2, 3, 4, 5, 0, 0, 0), 420);
		UnknownAttributesAttribute unknown = (UnknownAttributesAttribute) response.getAttribute(AttributeType.UNKNOWN_ATTRIBUTES);
		assertArrayEquals(new short[] { 0x0030 }, unknown.getAttributeTypes());
		// None of the rejected requests may reach requestReceived.
		assertEquals(0, _requests.size());
	}

	@Test
	public void streamBufferWithMessagesBackToBackIsHandledMessageByMessage() {
		ByteBuffer first = message(0x0001);
		ByteBuffer second = message(0x0001);
		// 20 + 20 + 10 = 50 bytes are used; after the flip the limit is 50.
		ByteBuffer stream = ByteBuffer.allocate(60);
		// Duplicates keep first and second at position 0, so their transaction ids can still be
		// read afterwards; the third contributes only 10 of its 20 header bytes.
		stream.put(first.duplicate()).put(second.duplicate()).put(message(0x0001).array(), 0, 10).flip();
		// A stream connection, so onData splits the buffer by header lengths instead of taking it
		// as one message.
		_stun.onData(new Sent(true), stream);
		assertEquals(2, _requests.size());
		assertTransactionId(first, _requests.get(0).getTransactionId());
		assertTransactionId(second, _requests.get(1).getTransactionId());
		assertEquals("the start of a third message waits for the rest", 10, stream.remaining());
	}

	/**
	 * The timeout catches onData looping forever on a message it does not step past.
	 */
	@Test(timeout = 10000)
	public void streamMessagesNotHandledHereAreSteppedPast() {
		ByteBuffer binding = message(0x0001);
		// 20 + 20 + 8 + 20 = 68 bytes are put, and the flip makes 68 the limit.
		ByteBuffer stream = ByteBuffer.allocate(88);
		stream.put(message(0x0002)); // a request of a method not known here
		stream.put(message(0x0102)); // a success response of it
		// The first byte 0x40 has top bits 01, the ChannelData mark; its length of 4 makes the
		// whole message 8 bytes.
		stream.put(new byte[] { 0x40, 0, 0, 4, 1, 2, 3, 4 }); // ChannelData, which this connection does not take
		stream.put(binding.duplicate()).flip();
		_stun.onData(new Sent(true), stream);
		assertEquals(1, _requests.size());
		assertTransactionId(binding, _requests.get(0).getTransactionId());
		// All 68 bytes are consumed, including the three skipped messages.
		assertEquals(0, stream.remaining());
	}

	/** a connection that keeps what is sent on it */
	private static class Sent implements ClientConnection {
		/**
		 * Read directly by answer() to get the single response.
		 */
		final List<ByteBuffer> _sent = new ArrayList<ByteBuffer>();
		private final boolean _stream;

		Sent(boolean stream) {
			_stream = stream;
		}

		public void send(ByteBuffer data) {
			_sent.add(data);
		}

		public boolean isStream() {
			// Decides whether onData treats the data as a stream or as one datagram.
			return _stream;
		}

		public InetSocketAddress getRemoteAddress() {
			return new InetSocketAddress("127.0.0.1", 3478);
		}

		public InetSocketAddress getLocalAddress() {
			return null;
		}

		public void close() {
		}

		public boolean isSecured() {
			return false;
		}

		public ByteBuffer getData() {
			return null;
		}

		public void setListener(ConnectionListener listener) {
		}
	}
}
