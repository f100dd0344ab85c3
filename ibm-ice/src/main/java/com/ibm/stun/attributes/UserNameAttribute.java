/*
 * USERNAME attribute kept as raw bytes, not a string. OpaqueAttribute handles length and 4-byte
 * padding, and the reading constructor is package-private for use by createAttribute.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class UserNameAttribute extends OpaqueAttribute {

	public UserNameAttribute(byte[] userName) {
		super(AttributeType.USERNAME, userName);
	}
	
	UserNameAttribute(ByteBuffer value, int len) {
		super(AttributeType.USERNAME, value, len);
	}
	
	public static void dump(ByteBuffer buffer, byte[] data) {
		OpaqueAttribute.dump(buffer, AttributeType.USERNAME, data);
	}
	
	public byte[] getUserName() {
		return getValue();
	}
}
