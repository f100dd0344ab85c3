/*
 * Wraps the RESERVATION_TOKEN value as raw bytes. OpaqueAttribute copies them out of or into the
 * buffer with 4-byte padding, and the static dump writes a token without building an object.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class ReservationTokenAttribute extends OpaqueAttribute {

	public ReservationTokenAttribute(byte[] reservationToken) {
		super(AttributeType.RESERVATION_TOKEN, reservationToken);
	}

	public ReservationTokenAttribute(ByteBuffer value, int len) {
		super(AttributeType.RESERVATION_TOKEN, value, len);
	}

	public static void dump(ByteBuffer buffer, byte[] data) {
		OpaqueAttribute.dump(buffer, AttributeType.RESERVATION_TOKEN, data);
	}

	public byte[] getReservationToken() {
		return getValue();
	}
}
