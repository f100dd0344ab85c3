/*
 * NONCE attribute held as a UTF-8 string. StringAttribute does the parsing, sizing and 4-byte
 * padding, and the static dump writes one directly.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class NonceAttribute extends StringAttribute {
	
	public NonceAttribute(String nonce) {
		super(AttributeType.NONCE, nonce);
	}
	
	public NonceAttribute(ByteBuffer value, int len) {
		super(AttributeType.NONCE, value, len);
	}
	
	public static void dump(ByteBuffer buffer, String nonce) {
		StringAttribute.dump(buffer, AttributeType.NONCE, nonce);
	}
}
