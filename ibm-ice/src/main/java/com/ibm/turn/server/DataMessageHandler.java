/*
 * Forwards raw data that a peer sends to a relayed address back to the TURN client that owns the
 * matching allocation. onData finds the allocation by the connection's local address and drops
 * data from peers that hold no permission. It then frames the payload as a ChannelData message if
 * the peer has a channel binding, or as a Data indication if not, and sends it over the
 * allocation's internal connection. The other listener callbacks do nothing.
 */
package com.ibm.turn.server;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.DataUtils;
import com.ibm.stun.messages.ChannelDataMessage;
import com.ibm.stun.messages.DataIndication;
import com.ibm.turn.server.allocations.Allocation;
import com.ibm.turn.server.allocations.AllocationManager;
import com.ibm.turn.server.allocations.Binding;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataMessageHandler implements ConnectionListener {

	private final static String CLASS_NAME = DataMessageHandler.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	@Override
	public void onClosed(ClientConnection connection) {

	}

	@Override
	public void onConnected(ClientConnection connection) {

	}

	@Override
	public void onData(ClientConnection connection, ByteBuffer data) {
		if (logger.isLoggable(Level.FINE)) {
			StringBuffer buf = new StringBuffer(200);
			buf.append("Received data on: ");
			buf.append(connection);
			buf.append("\n");
			buf.append("Data: ");
			buf.append(DataUtils.byteBufferToString(data));
			logger.fine(buf.toString());
		}
		// The lookup uses the local address, which is the relayed address the peer sent to, and
		// not the peer's address. Data arriving where no allocation exists is only logged and
		// dropped.
		Allocation allocation = AllocationManager.getAllocation(connection.getLocalAddress());
		if (allocation == null) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("No allocation found for incoming data from: " + connection);
			}
			return;
		}
		InetSocketAddress peerAddress = connection.getRemoteAddress();
		// Data from an unpermitted peer is dropped silently, and nothing is sent back to the peer
		// or the client.
		if (!allocation.isPermitted(peerAddress)) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Peer not permitted to send data to client: " + connection);
			}
			return;
		}
		ByteBuffer message;
		// The binding decides the framing. A bound peer gets the shorter ChannelData form with its
		// channel number, and an unbound peer gets a Data indication carrying its address.
		Binding binding = allocation.getBindingByAddress(peerAddress);
		if (binding == null) {
			if (logger.isLoggable(Level.INFO)) {
				StringBuffer buf = new StringBuffer(200);
				buf.append("Received Data from Peer on: ");
				buf.append(connection);
				buf.append(". Sending Data Indication to client: ");
				buf.append(allocation.getInternalConnection().getRemoteAddress());
				logger.info(buf.toString());
			}
			message = DataIndication.generateIndication(data, peerAddress);
		} else {
			if (logger.isLoggable(Level.INFO)) {
				StringBuffer buf = new StringBuffer(200);
				buf.append("Received Data from Peer on: ");
				buf.append(connection);
				buf.append(". Sending Channel Data Message to client: ");
				buf.append(allocation.getInternalConnection().getRemoteAddress());
				logger.info(buf.toString());
			}
			message = ChannelDataMessage.generateChannelData(data, binding.getChannelNumber());
		}
		// The internal connection is the client side of the allocation, so the framed message goes
		// back to the client.
		allocation.getInternalConnection().send(message);
	}

	@Override
	public void onSendCompleted(ClientConnection connection) {

	}

}
