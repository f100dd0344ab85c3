/*
 * REALM attribute held as a UTF-8 string. StringAttribute does the parsing, sizing and 4-byte
 * padding, and the static dump writes one directly.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class RealmAttribute extends StringAttribute {

	public RealmAttribute(String realm) {
		super(AttributeType.REALM, realm);
	}

	public RealmAttribute(ByteBuffer value, int len) {
		super(AttributeType.REALM, value, len);
	}

	public static void dump(ByteBuffer buffer, String realm) {
		StringAttribute.dump(buffer, AttributeType.REALM, realm);
	}

}
