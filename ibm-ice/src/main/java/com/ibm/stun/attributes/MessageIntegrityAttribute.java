/*
 * Reads and writes the MESSAGE_INTEGRITY attribute, whose value is an HMAC over the message bytes
 * that come before it.
 */
package com.ibm.stun.attributes;

import com.ibm.stun.utils.SecurityUtils;

import java.nio.ByteBuffer;

public class MessageIntegrityAttribute extends OpaqueAttribute {
	
	private static byte[] attributeData = new byte[SecurityUtils.getHmacLength()];

	MessageIntegrityAttribute(ByteBuffer value, int len) {
		super(AttributeType.MESSAGE_INTEGRITY, value, len);
	}
	
	public static int getMessageIntegritySize() {
		return SecurityUtils.getHmacLength() + 4;
	}

	public static void addMessageIntegrity(ByteBuffer buffer, byte[] encryptionKey) {
		// Writes a placeholder of HMAC length first, so the header length already counts this
		// attribute. It then hashes bytes 0 up to the attribute start, steps back over the
		// placeholder and overwrites it with the HMAC.
		int pos = buffer.position();
		dump(buffer, AttributeType.MESSAGE_INTEGRITY, attributeData);
		byte[] hmac = SecurityUtils.calculateHmac(encryptionKey, buffer.array(), 0,
				pos);
		buffer.position(buffer.position() - hmac.length);
		buffer.put(hmac);
	}
	
	public byte[] getHmac() {
		return getValue();
	}
}
