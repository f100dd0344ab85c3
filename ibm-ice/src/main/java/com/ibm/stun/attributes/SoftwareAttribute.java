/*
 * SOFTWARE attribute held as a UTF-8 string. Its constructors are package-private, so outside code
 * writes one through the static dump, and parsing goes through createAttribute.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class SoftwareAttribute extends StringAttribute {
	SoftwareAttribute(String software) {
		super(AttributeType.SOFTWARE, software);
	}

	SoftwareAttribute(ByteBuffer value, int len) {
		super(AttributeType.SOFTWARE, value, len);
	}
	
	public static void dump(ByteBuffer buffer, String software) {
		StringAttribute.dump(buffer, AttributeType.SOFTWARE, software);
	}
}
