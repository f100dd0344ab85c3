/*
 * Repeats the main server cases over one TCP connection. Two requests in one write are answered in
 * order. A message with a bad magic cookie is skipped without breaking the stream. TurnRelayTest's
 * permission and channel scenarios run over TCP, where TurnTestClient.receive frames each message
 * from its header.
 */
package com.ibm.turn.server;

import static com.ibm.turn.server.TurnTestClient.address;
import static com.ibm.turn.server.TurnTestClient.assertAnswer;
import static com.ibm.turn.server.TurnTestClient.header;
import static org.junit.Assert.assertEquals;

import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.messages.AllocateRequest;
import com.ibm.stun.messages.MessageType;
import com.ibm.stun.messages.StunMessage;
import com.ibm.stun.utils.Configuration;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The main cases again through a TCP connection to the server. */
public class TurnTcpTest {

	@Test
	public void bindingAndAllocateWrittenBackToBackAreBothAnswered() throws Exception {
		try (TurnTestClient client = TurnTestClient.tcp()) {
			ByteBuffer binding = header(MessageType.BINDING_REQUEST);
			binding.flip();
			// One write for both messages, so the server must split them out of the stream by
			// their header lengths.
			client.send(binding, AllocateRequest.createRequest(0, false, false, null, false).toByteBuffer());
			StunMessage answer = client.next();
			assertEquals(MessageType.BINDING_RESPONSE, answer.getType());
			assertEquals(client.getLocalAddress(), address(answer, AttributeType.XOR_MAPPED_ADDRESS));
			// The Allocate answer follows the Binding answer in the order the requests were
			// written.
			answer = client.next();
			assertAnswer(MessageType.ALLOCATE_RESPONSE, answer);
			assertEquals(client.getLocalAddress(), address(answer, AttributeType.XOR_MAPPED_ADDRESS));
			assertEquals(Configuration.instance().getProperty("turn.relay.address"), address(answer, AttributeType.XOR_RELAYED_ADDRESS).getAddress().getHostAddress());
		}
	}

	@Test
	public void aMessageThatIsNeitherStunNorChannelDataIsSkipped() throws Exception {
		try (TurnTestClient client = TurnTestClient.tcp()) {
			ByteBuffer bad = header(MessageType.BINDING_REQUEST);
			// Bytes 4 to 7 no longer hold the magic cookie, so the message is not STUN; its top
			// bits 00 also rule out ChannelData.
			bad.putInt(4, 0xDEADBEEF).flip();
			ByteBuffer binding = header(MessageType.BINDING_REQUEST);
			binding.flip();
			// No answer is read for it; its length field of 0 makes it 20 bytes, which the server
			// must step past.
			client.send(bad);
			// The next answer read is the Binding response, so the stream went on past the bad
			// message.
			assertEquals(MessageType.BINDING_RESPONSE, client.request(binding).getType());
		}
	}

	@Test
	public void sendAndDataIndicationsNeedAPermission() throws Exception {
		try (TurnTestClient client = TurnTestClient.tcp()) {
			TurnRelayTest.relaysThroughPermission(client);
		}
	}

	@Test
	public void channelDataFlowsBothWaysOnABoundChannel() throws Exception {
		try (TurnTestClient client = TurnTestClient.tcp()) {
			TurnRelayTest.relaysThroughChannel(client);
		}
	}
}
