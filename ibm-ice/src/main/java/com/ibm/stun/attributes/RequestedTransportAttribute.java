/*
 * Holds the REQUESTED_TRANSPORT value: one protocol byte followed by three unused bytes, for a
 * fixed four-byte value.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class RequestedTransportAttribute extends StunAttribute {

	/**
	 * 17 and 6 are the IP protocol numbers for UDP and TCP.
	 */
	public static final byte TRANSPORT_UDP = 17;
	public static final byte TRANSPORT_TCP = 6;
	private byte _transport;

	public RequestedTransportAttribute(byte transport) {
		super(AttributeType.REQUESTED_TRANSPORT);
		_transport = transport;
	}

	public RequestedTransportAttribute(ByteBuffer data) {
		super(AttributeType.REQUESTED_TRANSPORT);
		load(data);
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#getSize()
	 */
	@Override
	public short getSize() {
		return 4;
	}

	/**
	 * Consumes all four bytes, not only the protocol byte, so the buffer ends on the next
	 * attribute header.
	 */
	public void load(ByteBuffer buffer) {
		_transport = buffer.get();
		buffer.get(); // unused
		buffer.get(); // unused
		buffer.get(); // unused
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#dump(java.nio.ByteBuffer)
	 */
	@Override
	public void dump(ByteBuffer buffer) {
		dump(buffer, _transport);
	}

	/**
	 * The three unused bytes are written as zeros rather than skipped, so they are zero even in a
	 * reused buffer.
	 */
	public static void dump(ByteBuffer buffer, byte transport) {
		StunAttribute.dump(buffer, AttributeType.REQUESTED_TRANSPORT,
				(short) 4);
		buffer.put(transport);
		// unused fields
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) 0);
	}

	public byte getTransport() {
		return _transport;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(_transport);
		return sb.toString();
	}
}
