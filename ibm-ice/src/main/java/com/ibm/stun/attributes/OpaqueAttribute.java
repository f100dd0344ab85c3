package com.ibm.stun.attributes;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Attribute whose value is raw bytes; the stored array holds only the value, never the padding.
 */
public abstract class OpaqueAttribute extends StunAttribute {
	private byte[] _value;

	protected OpaqueAttribute(AttributeType attributeType, byte[] value) {
		super(attributeType);
		_value = value;
	}

	protected OpaqueAttribute(AttributeType attributeType, ByteBuffer value,
			int len) {
		super(attributeType);
		load(value, len);
	}

	/**
	 * Reads len bytes, then skips to the next 4-byte boundary. For example, len 5 skips 3 bytes
	 * and len 8 skips none.
	 */
	public void load(ByteBuffer value, int len) {
		_value = new byte[len];
		value.get(_value);

		int remaining = len % 4;
		if (remaining > 0) {
			// we have 4 byte word alignment, so leftover gets extra padding
			value.position(value.position() + 4 - remaining); // Skip padding,
																// if any
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#dump(java.nio.ByteBuffer)
	 */
	@Override
	public void dump(ByteBuffer buffer) {
		dump(buffer, this.getType(), _value);
	}

	protected static void dump(ByteBuffer buffer, AttributeType type,
			byte[] data) {
		// The header carries the unpadded length, matching getSize().
		StunAttribute.dump(buffer, type, (short) data.length);
		buffer.put(data);
		int remaining = data.length % 4;
		if (remaining > 0) {
			// we have 4 byte word alignment, so leftover gets extra padding
			buffer.position(buffer.position() + 4 - remaining); // Skip padding,
																// if any
		}
	}

	protected byte[] getValue() {
		return _value;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(Arrays.toString(_value));
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#getSize()
	 */
	@Override
	public short getSize() {
		return (short) _value.length;
	}
}
