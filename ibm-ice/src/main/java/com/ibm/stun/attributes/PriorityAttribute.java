/*
 * Carries the ICE PRIORITY value as a 32-bit integer, read from or written to a fixed four-byte
 * value after the attribute header.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class PriorityAttribute extends StunAttribute {

	private int _priority;

	public PriorityAttribute(int priority) {
		super(AttributeType.PRIORITY);
		_priority = priority;
	}

	public PriorityAttribute(ByteBuffer data) {
		super(AttributeType.PRIORITY);
		load(data);
	}

	public void load(ByteBuffer buffer) {
		_priority = buffer.getInt();
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#getSize()
	 */
	@Override
	public short getSize() {
		return 4;
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#dump(java.nio.ByteBuffer)
	 */
	@Override
	public void dump(ByteBuffer buffer) {
		dump(buffer, _priority);
	}

	/**
	 * Writes the header with size 4, which also updates the message length, then the integer; a
	 * four-byte value needs no padding, so nothing is skipped.
	 */
	public static void dump(ByteBuffer buffer, int priority) {
		StunAttribute.dump(buffer, AttributeType.PRIORITY, (short) 4);
		buffer.putInt(priority);
	}

	public int getPriority() {
		return _priority;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(_priority);
		return sb.toString();
	}

}
