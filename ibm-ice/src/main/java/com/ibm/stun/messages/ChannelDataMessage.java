/*
 * Parses and builds TURN ChannelData frames: a 2-byte channel number, a 2-byte length and the
 * payload padded to a multiple of 4. The constructor consumes one frame from the buffer and leaves
 * its position at the next frame.
 */
package com.ibm.stun.messages;

import com.ibm.network.agent.connectivity.ClientConnection;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

//   0                   1                   2                   3
//   0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//  |         Channel Number        |            Length             |
//  +-------------------------------+-------------------------------+
//  |                       Application Data                        |
//  +---------------------------------------------------------------+


public class ChannelDataMessage {

	private ClientConnection _connection;
	private int _channelNumber;
	private byte[] _data;
	
	public ChannelDataMessage(ClientConnection connection, ByteBuffer data) {
		
		_connection = connection;
		_channelNumber = data.getShort();
		
		// Masked so that lengths above 32767 stay positive instead of being sign-extended.
		int len = data.getShort() & 0xFFFF;
		// A truncated frame throws before any payload is copied.
		if (len > data.remaining())
			throw new BufferUnderflowException();
		_data = new byte[len];
		data.get(_data);
		
		//Consume padding
		int padding = 4 - (len % 4);
		// Padding is skipped only if it is present, so a buffer that ends right after the payload
		// still parses.
		if (padding < 4 && data.remaining() >= padding)
			data.position(data.position()+padding);
	}

	public int getChannelNumber() {
		return _channelNumber;
	}
	
	public byte[] getData() {
		return _data;
	}
	
	public ClientConnection getConnection() {
		return _connection;
	}
	
	public String toString() {
		return "ChannelData: Channel: " + _channelNumber + " Data: " + Arrays.toString(_data);
	}
	
	public static ByteBuffer generateChannelData(ByteBuffer data, int channelNumber) {
		// padded to a multiple of 4 bytes: required over TCP, allowed over UDP (RFC 5766 11.5)
		int size = 4 + ((data.remaining() + 3) & ~3);
		
		ByteBuffer channelData = ByteBuffer.allocate(size);
		channelData.putShort((short)channelNumber);
		// Read before put, because put drains data to its limit.
		channelData.putShort((short)data.remaining());
		channelData.put(data);
		
		// allocate zero-fills, so moving to size includes the padding bytes; a 5-byte payload
		// gives 4 + 8 = 12.
		channelData.position(size);
		channelData.flip();
		return channelData;
		
	}
	
	
}
