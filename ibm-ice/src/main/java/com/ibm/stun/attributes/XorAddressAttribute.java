/*
 * Masks and unmasks addresses for the XOR address attributes. Parsing undoes the XOR after
 * AddressAttribute reads the raw bytes, while dump applies it only on write, so the stored fields
 * hold plain values.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class XorAddressAttribute extends AddressAttribute {

	protected XorAddressAttribute(AttributeType type, byte[] ip, int port) {
		super(type, ip, port);
	}

	protected XorAddressAttribute(AttributeType type, ByteBuffer data, byte[] transactionId) {
		super(type, data);
		// XOR undoes itself: port 0x1234 ^ 0x2112 = 0x3326, and 0x3326 ^ 0x2112 gives 0x1234 back.
		_port = _port ^ 0x2112;
		_ip[0] = (byte) (_ip[0] ^ 0x21);
		_ip[1] = (byte) (_ip[1] ^ 0x12);
		_ip[2] = (byte) (_ip[2] ^ 0xA4);
		_ip[3] = (byte) (_ip[3] ^ 0x42);
		if (_ip.length > 4) {
			// For a 16-byte address, bytes 4 to 15 are masked with transaction ID bytes 0 to 11.
			for (int i = 4; i < _ip.length; i++) {
				_ip[i] = (byte) (_ip[i] ^ transactionId[i - 4]);
			}
		}
	}

	public void dump(ByteBuffer buffer, byte[] transactionId) {
		dump(buffer, this.getType(), transactionId, _ip, _port);
	}

	protected static void dump(ByteBuffer buffer, AttributeType type, byte[] transactionId, byte[] ip, int port) {
		port = port ^ 0x2112;
		// Masks a copy, so the caller's ip array stays unchanged.
		byte[] xorip = new byte[ip.length];
		xorip[0] = (byte) (ip[0] ^ 0x21);
		xorip[1] = (byte) (ip[1] ^ 0x12);
		xorip[2] = (byte) (ip[2] ^ 0xA4);
		xorip[3] = (byte) (ip[3] ^ 0x42);
		if (ip.length > 4) {
			for (int i = 4; i < ip.length; i++) {
				xorip[i] = (byte) (ip[i] ^ transactionId[i - 4]);
			}
		}
		AddressAttribute.dump(buffer, type, xorip, port);
	}
}
