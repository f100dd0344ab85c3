/*
 * Builds a ready-to-send Send indication. generateIndication writes the 20-byte header with a
 * fresh transaction ID, then the XOR-PEER-ADDRESS and DATA attributes, and finally patches the
 * length field.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.DataAttribute;
import com.ibm.stun.attributes.XorPeerAddressAttribute;
import com.ibm.stun.utils.TransactionId;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class SendIndication extends StunIndication {

    protected SendIndication() {
	super(MessageType.SEND_INDICATION);
    }

    public static ByteBuffer generateIndication(ByteBuffer data, InetSocketAddress peer) {
	// The buffer holds the payload plus 48 bytes for the header and the two attribute headers, so
	// 100 payload bytes give a capacity of 148.
	int size = 24 + data.remaining() + 24;
	ByteBuffer indication = ByteBuffer.allocate(size);
	indication.putShort(MessageType.SEND_INDICATION.getType());
	int lengthPosition = indication.position();
	indication.putShort((short) 0);
	indication.putInt(MagicCookie);
	byte[] transactionId = TransactionId.generateTransactionId();
	indication.put(transactionId);
	XorPeerAddressAttribute.dump(indication, transactionId, peer.getAddress().getAddress(), peer.getPort());
	DataAttribute.dump(indication, data);
	// The length counts only bytes after the 20-byte header: if the position ends at 140, the
	// length is 120.
	indication.putShort(lengthPosition, (short) (indication.position() - 20));
	indication.flip();
	return indication;
    }

}
