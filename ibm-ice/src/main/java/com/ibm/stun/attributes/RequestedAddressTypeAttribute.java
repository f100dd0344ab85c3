/*
 * Holds the REQUESTED_ADDRESS_TYPE value: one type byte, 0 for IPv4 or 1 for IPv6, then three
 * unused bytes, for a fixed four-byte value.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class RequestedAddressTypeAttribute extends StunAttribute {

	public static final byte IPv4 = 0X00;
	public static final byte IPv6 = 0X01;
	private byte _addressType;

	public RequestedAddressTypeAttribute(byte addressType) {
		super(AttributeType.REQUESTED_ADDRESS_TYPE);
		_addressType = addressType;
	}

	public RequestedAddressTypeAttribute(ByteBuffer data) {
		super(AttributeType.REQUESTED_ADDRESS_TYPE);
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
	 * Consumes all four bytes, not only the type byte, so the buffer ends on the next attribute
	 * header.
	 */
	public void load(ByteBuffer buffer) {
		_addressType = buffer.get();
		buffer.get(); // unused
		buffer.get(); // unused
		buffer.get(); // unused
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#dump(java.nio.ByteBuffer)
	 */
	@Override
	public void dump(ByteBuffer buffer) {
		dump(buffer, _addressType);
	}

	/**
	 * The three unused bytes are written as zeros rather than skipped, so they are zero even in a
	 * reused buffer.
	 */
	public static void dump(ByteBuffer buffer, byte addressType) {
		StunAttribute.dump(buffer, AttributeType.REQUESTED_ADDRESS_TYPE,
				(short) 4);
		buffer.put(addressType);
		// unused fields
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) 0);
	}

	public byte getAddressType() {
		return _addressType;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(_addressType);
		return sb.toString();
	}

}
