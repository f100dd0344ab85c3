package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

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
		return (short) _value.length();
	}

	public void load(ByteBuffer value, int len) {
		byte[] bytes = new byte[len];
		value.get(bytes);

		_value = new String(bytes);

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
			String data) {
		StunAttribute.dump(buffer, type, (short) data.length());
		buffer.put(data.getBytes());
		int remaining = data.length() % 4;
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
