/*
 * Ties XorAddressAttribute to the XOR_RELAYED_ADDRESS type. It can be built from a plain address
 * or parsed from received bytes with their transaction ID.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class XorRelayedAddressAttribute extends XorAddressAttribute {

	public XorRelayedAddressAttribute(byte[] ip, int port) {
		super(AttributeType.XOR_RELAYED_ADDRESS, ip, port);
	}

	public XorRelayedAddressAttribute(ByteBuffer data, byte[] transactionId) {
		super(AttributeType.XOR_RELAYED_ADDRESS, data, transactionId);
	}
	
	public static void dump(ByteBuffer buffer, byte[] transactionId, byte[] ip, int port) {
		XorAddressAttribute.dump(buffer, AttributeType.XOR_RELAYED_ADDRESS, transactionId, ip, port);
	}
}
