/*
 * Manages the client side of one TURN allocation over an underlying client connection.
 * createAllocation sends an Allocate request, and requestProcessorDone stores the relayed and
 * mapped addresses from a success response and reports either outcome to the allocation listener.
 * The first relayed connection registered, by peer address or by channel number, starts a
 * refresher for the allocation, which is stopped again once both maps are empty. Incoming Data
 * indications and ChannelData messages are routed to the registered connection, while outgoing
 * buffers go straight to the underlying connection.
 */
package com.ibm.ice.connections;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.stun.attributes.AddressAttribute;
import com.ibm.stun.attributes.DataAttribute;
import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.attributes.XorPeerAddressAttribute;
import com.ibm.stun.client.Refresher;
import com.ibm.stun.client.RequestProcessor;
import com.ibm.stun.client.RequestProcessorListener;
import com.ibm.stun.messages.AllocateRequest;
import com.ibm.stun.messages.ChannelDataMessage;
import com.ibm.stun.messages.DataIndication;
import com.ibm.stun.messages.ErrorResponse;
import com.ibm.stun.messages.MessageMethod;
import com.ibm.stun.messages.MessageType;
import com.ibm.stun.messages.RefreshRequest;
import com.ibm.stun.messages.StunIndication;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.messages.StunResponse;
import com.ibm.stun.utils.BaseStunClientConnection;
import com.ibm.stun.utils.Usage;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TurnServerConnection extends BaseStunClientConnection implements ConnectionListener, RequestProcessorListener {

	private static final String CLASS_NAME = TurnServerConnection.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);


	ClientConnection _turnConnection;
	TurnServerAllocationListener _turnAllocationListener;
	/**
	 * Keyed by peer address and used to route Data indications; written under this object's lock
	 * in setClientConnection and removeClientConnection.
	 */
	private Map<InetSocketAddress, IceRelayedConnection> _clientConnections = new ConcurrentHashMap<InetSocketAddress, IceRelayedConnection>();
	/**
	 * Keyed by channel number and used to route ChannelData messages.
	 */
	private Map<Integer, IceRelayedConnection> _channelConnections = new ConcurrentHashMap<Integer, IceRelayedConnection>();

	protected InetSocketAddress _allocatedAddress;
	protected InetSocketAddress _reflexiveAddress;

	/**
	 * Null whenever no relayed connection is registered; startAllocationRefresher creates it
	 * lazily.
	 */
	private Refresher _allocationRefresher = null;

	public TurnServerConnection(ClientConnection turnConnection) {
		// Registers itself as listener on the underlying connection so that connection's events
		// come back through this object.
		super(createUsage(), null);
		_turnConnection = turnConnection;
		_turnConnection.setListener(this);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("New TURN ServerConnection " + _turnConnection);
		}
	}

	/**
	 * Builds the usage passed to the base class, with the DATA method enabled for server-side
	 * handling and authentication type NONE.
	 */
	private static Usage createUsage() {
		Usage usage = new Usage(false);
		usage.setServerMethodUsage(MessageMethod.DATA, true, 
				Usage.AuthenticationType.NONE);
		return usage;
	}

	public void createAllocation(TurnServerAllocationListener allocationListener, boolean isIpv6) {
		// Kept for requestProcessorDone, which is also the callback for this Allocate request.
		_turnAllocationListener = allocationListener;
		AllocateRequest request = AllocateRequest.createRequest(0, false,
				false, null, isIpv6);
		RequestProcessor p = new RequestProcessor(this, request, this);
		p.sendAsynchronous(0); // TODO: verify start trans time
	}

	public void close() {
		if (_allocationRefresher != null) {
			_allocationRefresher.stop();
		}
		// Stops the allocation refresher, then sends a Refresh request built with 0 whose outcome
		// an empty listener ignores, so close returns without waiting for the server.
		StunRequest r = RefreshRequest.createRequest(0);
		RequestProcessor p = new RequestProcessor(this, r, new RequestProcessorListener() {

			public void requestProcessorDone(RequestProcessor rp) {
			}

		});
		p.sendAsynchronous(0); // TODO: verify start trans time
	}

	public void send(ByteBuffer request) {
		_turnConnection.send(request);
	}

	public synchronized void setClientConnection(InetSocketAddress peer, IceRelayedConnection clientConnection) {
		// The refresher starts before the entry is added, under the same lock as
		// removeClientConnection, so one runs whenever either map is non-empty.
		startAllocationRefresher();
		_clientConnections.put(peer, clientConnection);
	}

	public synchronized void setChannelConnection(int channelNumber, IceRelayedConnection clientConnection) {
		startAllocationRefresher();
		_channelConnections.put(channelNumber, clientConnection);
	}

	private void startAllocationRefresher() {
		if (_allocationRefresher == null) {
			_allocationRefresher = new Refresher(this, 3550) {

				@Override
				public StunRequest createRequest() {
					return RefreshRequest.createRequest(3600);
				}
			};
		}
	}

	public synchronized void removeClientConnection(InetSocketAddress peer, int channelNumber) {
		_clientConnections.remove(peer);
		_channelConnections.remove(channelNumber);
		// The refresher is stopped and cleared only when both maps are empty, so a later
		// registration starts a new one.
		if (_clientConnections.isEmpty() && _channelConnections.isEmpty()) {
			_allocationRefresher.stop();
			_allocationRefresher = null;
		}
	}

	public InetSocketAddress getAllocatedAddress() {
		return _allocatedAddress;
	}

	public InetSocketAddress getReflexiveAddress() {
		return _reflexiveAddress;
	}

	public boolean isStream() {
		return _turnConnection.isStream();
	}

	public void channelDataReceived(ClientConnection connection, ByteBuffer data) {
		ChannelDataMessage channelData = new ChannelDataMessage(connection, data);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Received a Channel Data: \r\n"+channelData.toString());
		}
		// The channel number in the ChannelData header selects the registered connection, which
		// receives the payload bytes wrapped in a new buffer.
		IceRelayedConnection iceRelayedConnection = _channelConnections.get(channelData.getChannelNumber());
		iceRelayedConnection.onData(iceRelayedConnection, ByteBuffer.wrap(channelData.getData()));
	}

	public void indicationReceived(StunIndication indication) {
		if (indication.getType() == MessageType.DATA_INDICATION) {
			DataIndication dataIndication = (DataIndication) indication;
			XorPeerAddressAttribute xorPeerAddress = (XorPeerAddressAttribute) dataIndication
					.getAttribute(StunAttribute.AttributeType.XOR_PEER_ADDRESS);
			// An indication missing the peer address or the data is dropped, as is data from a
			// peer with no registered connection.
			if (xorPeerAddress == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger
							.info("Received DATA indication without a XOR_PEER_ADDRESS attribute");
				}
				return;
			}
			DataAttribute dataAttr = (DataAttribute) dataIndication
					.getAttribute(StunAttribute.AttributeType.DATA);
			if (dataAttr == null) {
				if (logger.isLoggable(Level.FINE)) {
					logger
							.info("Received DATA indication without a DATA attribute");
				}
				return;
			}
			IceRelayedConnection clientConnection = _clientConnections
					.get(xorPeerAddress.getAddress());
			if (clientConnection != null) {
				clientConnection.onData(clientConnection, ByteBuffer
						.wrap(dataAttr.getData()));
			}
		} else { // SEND
			// Every other indication type is logged and ignored.
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Don't support SEND Indication. Ignoring.");
			}
		}
	}

	/**
	 * On success both addresses are reset to null first, so an attribute missing from the response
	 * leaves null rather than an earlier value. On failure a null response is logged as a timeout,
	 * and allocationFailed is called only when a listener was set.
	 */
	public void requestProcessorDone(RequestProcessor rp) {
		if (rp.isOkResponse()) {
			StunResponse response = rp.getResponse();
			AddressAttribute xorRelayedAddress = (AddressAttribute) response
			.getAttribute(StunAttribute.AttributeType.XOR_RELAYED_ADDRESS);
			_allocatedAddress = null;
			if (xorRelayedAddress != null) {
				_allocatedAddress = xorRelayedAddress.getAddress();
			}
			AddressAttribute xorMapped = (AddressAttribute) response
			.getAttribute(StunAttribute.AttributeType.XOR_MAPPED_ADDRESS);
			_reflexiveAddress = null;
			if (xorMapped != null) {
				_reflexiveAddress = xorMapped.getAddress();
			}
			if (_turnAllocationListener != null) {
				_turnAllocationListener.allocationCreated(this, _allocatedAddress, _reflexiveAddress);
			}
		} else {
			if (_turnAllocationListener != null) {
				if (logger.isLoggable(Level.INFO)) {
					StunResponse response = rp.getResponse();
					if (response != null) {
						logger.info("Allocation " + _turnConnection + " failed due to: " + ((ErrorResponse) response).getErrorMessage());
					} else {
						logger.info("Allocation TimedOut " + this);						
					}
				}
				_turnAllocationListener.allocationFailed(this);
			}
		}
	}

}
