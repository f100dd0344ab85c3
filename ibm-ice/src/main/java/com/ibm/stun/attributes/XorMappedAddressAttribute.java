/*
 * Ties XorAddressAttribute to the XOR_MAPPED_ADDRESS type. One constructor builds from a plain
 * address for sending; the other parses received bytes with the message's transaction ID.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class XorMappedAddressAttribute extends XorAddressAttribute {

	public XorMappedAddressAttribute(byte[] ip, int port) {
		super(AttributeType.XOR_MAPPED_ADDRESS, ip, port);
	}

	public XorMappedAddressAttribute(ByteBuffer data, byte[] transactionId) {
		super(AttributeType.XOR_MAPPED_ADDRESS, data, transactionId);
	}
	
	public static void dump(ByteBuffer buffer, byte[] transactionId, byte[] ip, int port) {
		XorAddressAttribute.dump(buffer, AttributeType.XOR_MAPPED_ADDRESS, transactionId, ip, port);
	}
}
