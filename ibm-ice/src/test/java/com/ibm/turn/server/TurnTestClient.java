package com.ibm.turn.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.stun.attributes.AddressAttribute;
import com.ibm.stun.attributes.ErrorCodeAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.messages.AllocateRequest;
import com.ibm.stun.messages.CreatePermissionRequest;
import com.ibm.stun.messages.MessageType;
import com.ibm.stun.messages.RefreshRequest;
import com.ibm.stun.messages.StunMessage;
import com.ibm.stun.utils.TransactionId;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A bare TURN client over UDP or TCP for the server tests: sends raw messages
 * and reads the next STUN or ChannelData message (over TCP by its header).
 */
class TurnTestClient implements Closeable {
	/**
	 * Milliseconds, used for every socket read and queue poll in these tests.
	 */
	static final int TIMEOUT = 5000;

	private InetSocketAddress _server;
	private DatagramSocket _udp;
	private Socket _tcp;
	private DataInputStream _in;

	static TurnTestClient udp() throws Exception {
		return udp(TurnServerFixture.start());
	}

	static TurnTestClient udp(InetSocketAddress server) throws Exception {
		TurnTestClient client = new TurnTestClient();
		client._server = server;
		// Each client gets its own port, so the server sees each as a separate client with its own
		// allocation.
		client._udp = peer("127.0.0.1");
		return client;
	}

	static TurnTestClient tcp() throws Exception {
		TurnTestClient client = new TurnTestClient();
		client._server = TurnServerFixture.start();
		client._tcp = new Socket(client._server.getAddress(), client._server.getPort());
		// Makes readFully fail with a timeout rather than hang when the server sends nothing.
		client._tcp.setSoTimeout(TIMEOUT);
		client._in = new DataInputStream(client._tcp.getInputStream());
		return client;
	}

	/** a peer socket with the receive timeout */
	static DatagramSocket peer(String ip) throws IOException {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, 0));
		socket.setSoTimeout(TIMEOUT);
		return socket;
	}

	/** receives a datagram on the peer socket, asserts its sender and returns its text */
	static String receive(DatagramSocket peer, InetSocketAddress from) throws IOException {
		// Datagrams longer than 4096 bytes are cut to fit.
		DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
		peer.receive(packet);
		assertEquals(from, packet.getSocketAddress());
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	static void send(DatagramSocket peer, String text, InetSocketAddress to) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		peer.send(new DatagramPacket(bytes, bytes.length, to));
	}

	/** a bare message header, to add attributes to */
	static ByteBuffer header(MessageType type) {
		// The 200 bytes leave room for attributes after the 20-byte header. The length field stays
		// 0 for the caller to set, and the transaction ID fills bytes 8 to 19.
		ByteBuffer message = ByteBuffer.allocate(200);
		message.putShort(type.getType()).putShort((short) 0).putInt(StunMessage.MagicCookie);
		message.put(TransactionId.generateTransactionId());
		return message;
	}

	static InetSocketAddress address(StunMessage message, AttributeType type) {
		return ((AddressAttribute) message.getAttribute(type)).getAddress();
	}

	static int errorCode(StunMessage message) {
		return ((ErrorCodeAttribute) message.getAttribute(AttributeType.ERROR_CODE)).getCode();
	}

	/** asserts the answer's type; for an error response the failure says its code */
	static void assertAnswer(MessageType type, StunMessage answer) {
		ErrorCodeAttribute error = (ErrorCodeAttribute) answer.getAttribute(AttributeType.ERROR_CODE);
		assertEquals(error == null ? null : error.toString(), type, answer.getType());
	}

	InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) (_udp != null ? _udp.getLocalSocketAddress() : _tcp.getLocalSocketAddress());
	}

	/** sends the messages: over UDP one datagram each, over TCP all in one write */
	void send(ByteBuffer... messages) throws IOException {
		// Reads through array(), position() and remaining() without moving the position. Buffers
		// must therefore be array-backed from offset 0, and they stay readable afterwards, as
		// request needs.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (ByteBuffer message : messages) {
			if (_udp != null) {
				_udp.send(new DatagramPacket(message.array(), message.position(), message.remaining(), _server));
			} else {
				bytes.write(message.array(), message.position(), message.remaining());
			}
		}
		if (_tcp != null) {
			_tcp.getOutputStream().write(bytes.toByteArray());
		}
	}

	/** the next message as received; ChannelData over TCP is read with its padding (RFC 5766 11.5) */
	ByteBuffer receive() throws IOException {
		if (_udp != null) {
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			_udp.receive(packet);
			return ByteBuffer.wrap(Arrays.copyOf(packet.getData(), packet.getLength()));
		}
		byte[] message = new byte[4];
		_in.readFully(message);
		// Bytes 2 and 3 hold the length in network order.
		int length = ((message[2] & 0xFF) << 8) | (message[3] & 0xFF);
		// Top bits 00 mean STUN, whose length leaves out the 20-byte header: a length of 8 reads
		// 16 + 8 more bytes, 28 in all. Anything else is ChannelData, padded to a multiple of 4: a
		// length of 5 reads 8 more bytes, 12 in all.
		message = Arrays.copyOf(message, 4 + ((message[0] & 0xC0) == 0 ? 16 + length : (length + 3) & ~3));
		_in.readFully(message, 4, message.length - 4);
		return ByteBuffer.wrap(message);
	}

	StunMessage next() throws IOException {
		ByteBuffer message = receive();
		assertTrue("not a STUN message", StunMessage.isStunMessage(message));
		return StunMessage.createStunMessage(null, message, null, null);
	}

	/** sends the request and returns the answer to it */
	StunMessage request(ByteBuffer request) throws IOException {
		send(request);
		StunMessage answer = next();
		// Bytes 8 to 19 of the request are its transaction ID, so a message that answers anything
		// else fails here.
		assertArrayEquals(Arrays.copyOfRange(request.array(), 8, 20), answer.getTransactionId());
		return answer;
	}

	/** allocates and returns the relayed address */
	InetSocketAddress allocate() throws IOException {
		StunMessage answer = request(AllocateRequest.createRequest(0, false, false, null, false).toByteBuffer());
		// Uses assertAnswer so that an error response shows its code in the failure message.
		assertAnswer(MessageType.ALLOCATE_RESPONSE, answer);
		return address(answer, AttributeType.XOR_RELAYED_ADDRESS);
	}

	void permit(InetSocketAddress peer) throws IOException {
		assertEquals(MessageType.CREATE_PERMISSION_RESPONSE,
				request(CreatePermissionRequest.createRequest(peer).toByteBuffer()).getType());
	}

	public void close() throws IOException {
		if (_udp != null) {
			// frees the allocation, if any: a later client given this port must not find it (437)
			request(RefreshRequest.createRequest(0).toByteBuffer());
			_udp.close();
		} else {
			_tcp.close();
		}
	}
}
