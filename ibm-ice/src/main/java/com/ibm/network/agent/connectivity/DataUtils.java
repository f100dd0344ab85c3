package com.ibm.network.agent.connectivity;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;

/**
 * Formats data for the trace lines.
 */
public class DataUtils {

	/** the remaining bytes of the buffer in hex; the buffer's position does not move */
	public static String byteBufferToString(ByteBuffer data) {
		if (data == null) {
			return "null";
		}
		// Three characters per byte, plus room for the "[n bytes]" prefix.
		StringBuffer sb = new StringBuffer(data.remaining() * 3 + 20);
		sb.append('[').append(data.remaining()).append(" bytes]");
		for (int i = data.position(); i < data.limit(); i++) {
			// OR-ing in 0x100 always gives three hex digits, and dropping the first pads to two;
			// e.g. 0x0A gives "10a", then "0a".
			sb.append(' ').append(Integer.toHexString((data.get(i) & 0xFF) | 0x100).substring(1));
		}
		return sb.toString();
	}

	public static String packetToString(DatagramPacket packet) {
		return packet.getSocketAddress() + " " +
				byteBufferToString(ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength()));
	}
}
