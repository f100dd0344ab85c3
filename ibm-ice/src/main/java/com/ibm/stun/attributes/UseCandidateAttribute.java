package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class UseCandidateAttribute extends StunAttribute {

	/**
	 * This is a 0 byte long attribute therefore there is no constructor which
	 * reads from data;
	 */
	public UseCandidateAttribute() {
		super(AttributeType.USE_CANDIDATE);
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#getSize()
	 */
	@Override
	public short getSize() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ibm.stun.attributes.StunAttribute#dump(java.nio.ByteBuffer)
	 */
	@Override
	public void dump(ByteBuffer buffer) {
		addUseCandidate(buffer);
	}

	/**
	 * Writes only the header with length 0; a zero-length value needs no padding.
	 */
	public static void addUseCandidate(ByteBuffer buffer) {
		StunAttribute.dump(buffer, AttributeType.USE_CANDIDATE, (short) 0);
	}
}
