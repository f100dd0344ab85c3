/*
 * Encodes a channel bind request straight into bytes rather than through attribute objects. It
 * writes the header, then CHANNEL-NUMBER, then XOR-PEER-ADDRESS masked with a fresh transaction
 * ID.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.ChannelNumberAttribute;
import com.ibm.stun.attributes.XorPeerAddressAttribute;
import com.ibm.stun.utils.TransactionId;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class ChannelBindRequest extends StunRequest {


	protected ChannelBindRequest() {
		super(MessageType.CHANNEL_BIND_REQUEST);
	}
	
	public static ByteBuffer createRequest(int channelNumber, InetSocketAddress peerAddress) {
		//Create request, and return it as a Bytebuffer for the data
		ByteBuffer request = ByteBuffer.allocate(200);
		
		request.putShort(MessageType.CHANNEL_BIND_REQUEST.getType());
		//The length goes here:
		int lengthPos = request.position();
		// Placeholder, patched at the end once the attribute size is known.
		request.putShort((short)0);
		request.putInt(MagicCookie);
		byte[] transactionId = TransactionId.generateTransactionId();
		request.put(transactionId);
		
		ChannelNumberAttribute.dump(request, channelNumber);
		XorPeerAddressAttribute.dump(request, transactionId, peerAddress.getAddress().getAddress(), peerAddress.getPort());

		
		// The length excludes the 20-byte header: type 2, length 2, cookie 4 and transaction ID
		// 12.
		request.putShort(lengthPos, (short)(request.position() - 20));
		// Flip so the caller reads from the start up to the last written byte.
		request.flip();
		return request;
	}
	
}
