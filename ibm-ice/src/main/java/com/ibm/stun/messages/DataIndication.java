/*
 * Wraps payload bytes for a peer into a Data indication. The header and attributes are written by
 * hand in the order drawn above, XOR-PEER-ADDRESS then DATA. Each call uses a fresh transaction
 * ID, which also masks the peer address.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.DataAttribute;
import com.ibm.stun.attributes.XorPeerAddressAttribute;
import com.ibm.stun.utils.TransactionId;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

//       0                   1                   2                   3
//       0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
//      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//      |0 0|     DATA Indication     |          Message Length         |
//      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//      |                         Magic Cookie                          |
//      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//      |                                                               |
//      |                     Transaction ID (96 bits)                 |
//      |                                                               |
//      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//      |         XOR-PEER-ADDRESS attribute                            |
//      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-
//      |         DATA attribute                                       |
//      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ 


public class DataIndication extends StunIndication {

	protected DataIndication() {
		super(MessageType.DATA_INDICATION);
	}

	public static ByteBuffer generateIndication(ByteBuffer data, InetSocketAddress peer) {
		// The size is the payload plus 48 bytes for the header, the peer address and the framing
		// of both attributes.
		int size = 24 + data.remaining() +24;
		
		ByteBuffer indication = ByteBuffer.allocate(size);
		
		indication.putShort(MessageType.DATA_INDICATION.getType());
		//The length goes here:
		int lengthPos = indication.position();
		// Placeholder, overwritten once the attributes are written.
		indication.putShort((short)0);
		indication.putInt(MagicCookie);
		byte[] transactionId = TransactionId.generateTransactionId();
		indication.put(transactionId);
		
		// Must come before DATA and use the same transaction ID that sits in the header, or the
		// receiver unmasks a wrong address.
		XorPeerAddressAttribute.dump(indication, transactionId, peer.getAddress().getAddress(), peer.getPort());
		DataAttribute.dump(indication, data);
		
		// The message length counts everything after the 20-byte header.
		indication.putShort(lengthPos, (short)(indication.position() - 20));
		
		// Flip makes the buffer readable from the header to the last written byte, so any slack in
		// the size estimate is not sent.
		indication.flip();
		return indication;
	}

}
