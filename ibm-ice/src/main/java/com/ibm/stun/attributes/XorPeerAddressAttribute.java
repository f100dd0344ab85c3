/*
 * Ties XorAddressAttribute to the XOR_PEER_ADDRESS type, built either from a plain address or from
 * received bytes and their transaction ID.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class XorPeerAddressAttribute extends XorAddressAttribute {

	public XorPeerAddressAttribute(byte[] ip, int port) {
		super(AttributeType.XOR_PEER_ADDRESS, ip, port);
	}

	public XorPeerAddressAttribute(ByteBuffer data, byte[] transactionId) {
		super(AttributeType.XOR_PEER_ADDRESS, data, transactionId);
	}

	
	/**
	 * Writes a peer address straight into a buffer without building an attribute object, as
	 * ChannelBindRequest and DataIndication do.
	 */
	public static void dump(ByteBuffer buffer, byte[] transactionId, byte[] ip, int port) {
		XorAddressAttribute.dump(buffer, AttributeType.XOR_PEER_ADDRESS, transactionId, ip, port);
	}
}
