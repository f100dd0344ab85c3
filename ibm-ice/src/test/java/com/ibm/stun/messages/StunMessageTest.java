/*
 * Tests how STUN messages are built and checked. A Binding request is built with short-term
 * credentials. The test checks that MESSAGE-INTEGRITY is its last attribute and that the header
 * length covers it. Parsing authenticates only while the password manager returns the matching
 * password. A FINGERPRINT stops matching once a header byte changes. The test class is itself the
 * PasswordsManager, so its mutable password field decides what createStunMessage checks the HMAC
 * against.
 */
package com.ibm.stun.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.stun.attributes.FingerprintAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.utils.PasswordsManager;
import com.ibm.stun.utils.Usage;
import com.ibm.stun.utils.Usage.AuthenticationType;

import java.nio.ByteBuffer;

import org.junit.Test;

public class StunMessageTest implements PasswordsManager {
	/**
	 * Returned for the test user; a test changes it after the first parse so that the same bytes
	 * fail the integrity check.
	 */
	private String _password = "secret";

	public String getShortTermPassword(String username) {
		// Any other user has no password.
		return "alice".equals(username) ? _password : null;
	}

	public String getLongTermPassword(String username) {
		return null;
	}

	private static ByteBuffer bindingRequest() {
		// Built with the same password that _password starts with, so the first parse
		// authenticates.
		return BindingRequest.createRequest("alice", "secret", true, 100, true, true, 7L).toByteBuffer();
	}

	@Test
	public void shortTermIntegrityAuthenticatesWithTheRightPasswordOnly() {
		ByteBuffer request = bindingRequest();
		// MESSAGE-INTEGRITY comes last, and the length covers it
		assertEquals(AttributeType.MESSAGE_INTEGRITY.getType(), request.getShort(request.limit() - 24));
		// The length field counts everything after the 20-byte header.
		assertEquals(request.limit() - 20, request.getShort(2));
		Usage usage = new Usage(false);
		usage.setServerMethodUsage(MessageMethod.BINDING, true, AuthenticationType.SHORT_TERM);
		// Parses a duplicate so the request buffer keeps its position for the second parse.
		StunMessage message = StunMessage.createStunMessage(null, request.duplicate(), usage, this);
		assertTrue(message instanceof BindingRequest);
		assertTrue(message.isAuthenticated());
		_password = "wrong";
		assertFalse(StunMessage.createStunMessage(null, request.duplicate(), usage, this).isAuthenticated());
	}

	@Test
	public void fingerprintThatDoesNotMatchIsNotStun() {
		ByteBuffer request = bindingRequest();
		// Exact room for the request followed by the fingerprint attribute.
		ByteBuffer message = ByteBuffer.allocate(request.remaining() + FingerprintAttribute.getFingerprintSize());
		message.put(request);
		FingerprintAttribute.addFingerprint(message);
		message.flip();
		assertTrue(StunMessage.isStunMessage(message));
		// The transaction id spans bytes 8 to 19 and is inside the fingerprinted bytes, so
		// flipping one bit breaks the CRC match.
		message.put(8, (byte) (message.get(8) ^ 1)); // a byte of the transaction id
		assertFalse(StunMessage.isStunMessage(message));
	}
}
