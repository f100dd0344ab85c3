package com.ibm.stun.attributes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class StringAttribute extends StunAttribute {
	private String _value;

	StringAttribute(AttributeType attributeType, String value) {
		super(attributeType);
		_value = value;
	}

	StringAttribute(AttributeType attributeType, ByteBuffer value, int len) {
		super(attributeType);
		load(value, len);
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#getSize()
	 */
	@Override
	public short getSize() {
		return (short) _value.getBytes(StandardCharsets.UTF_8).length;
	}

	/**
	 * Consumes the value and its padding, leaving the buffer at the next attribute. For example,
	 * len 5 skips 3 pad bytes.
	 */
	public void load(ByteBuffer value, int len) {
		byte[] bytes = new byte[len];
		value.get(bytes);

		_value = new String(bytes, StandardCharsets.UTF_8);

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

	/**
	 * Writes the header, then the UTF-8 bytes. Pad bytes are skipped by moving the position, not
	 * written, so they hold whatever the buffer already contained.
	 */
	protected static void dump(ByteBuffer buffer, AttributeType type,
			String data) {
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		StunAttribute.dump(buffer, type, (short) bytes.length);
		buffer.put(bytes);
		int remaining = bytes.length % 4;
		if (remaining > 0) {
			// we have 4 byte word alignment, so leftover gets extra padding
			buffer.position(buffer.position() + 4 - remaining); // Skip padding,
																// if any
		}
	}

	public String getStringValue() {
		return _value;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("\"").append(getStringValue()).append("\"");
		return sb.toString();
	}
}
