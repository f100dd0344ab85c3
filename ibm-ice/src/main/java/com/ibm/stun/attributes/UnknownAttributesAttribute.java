/*
 * Holds a list of 16-bit attribute types as the UNKNOWN_ATTRIBUTES value, read from and written to
 * the wire two bytes per type, with a two-byte zero pad when the count is odd.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnknownAttributesAttribute extends StunAttribute {
	private short[] _attributeTypes;

	UnknownAttributesAttribute(short[] attributeTypes) {
		super(AttributeType.UNKNOWN_ATTRIBUTES);
		_attributeTypes = attributeTypes;
	}

	UnknownAttributesAttribute(ByteBuffer value, int len) {
		super(AttributeType.UNKNOWN_ATTRIBUTES);
		// len 6 gives three types in six bytes, then the odd count skips two padding bytes, so
		// eight bytes are consumed; the skip is dropped if fewer than two bytes remain.
		int numAttributes = len / 2;
		_attributeTypes = new short[numAttributes];
		for (int i = 0; i < numAttributes; i++) {
			_attributeTypes[i] = value.getShort();
		}
		if (numAttributes % 2 == 1 && value.remaining() >= 2) { // skip padding
			value.getShort();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#getSize()
	 */
	@Override
	public short getSize() {
		return (short) (2 * _attributeTypes.length);
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#dump(java.nio.ByteBuffer)
	 */
	@Override
	public void dump(ByteBuffer buffer) {
		List<Short> attributes = new ArrayList<Short>();
		for (short attribute : _attributeTypes) {
			attributes.add(attribute);
		}
		dump(buffer, attributes);
	}

	/**
	 * The header length counts only the types, not the pad; an odd count adds a zero short to
	 * reach a 4-byte boundary.
	 */
	public static void dump(ByteBuffer buffer, List<Short> attributes) {
		int numAttributes = attributes.size();

		StunAttribute.dump(buffer, AttributeType.UNKNOWN_ATTRIBUTES,
				(short) (2 * numAttributes));
		for (int i = 0; i < numAttributes; i++) {
			buffer.putShort(attributes.get(i));
		}
		if (numAttributes % 2 == 1) { // padding
			buffer.putShort((short) 0);
		}
	}

	public short[] getAttributeTypes() {
		return _attributeTypes;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(Arrays.toString(_attributeTypes));
		return sb.toString();
	}

}
