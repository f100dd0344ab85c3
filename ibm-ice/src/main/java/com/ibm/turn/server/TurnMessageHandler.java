/*
 * Serves TURN traffic from clients. requestReceived sends Binding, Allocate, Refresh,
 * CreatePermission and ChannelBind requests to handlers, which find or create an Allocation
 * through AllocationManager by the client connection and reply with a success response or a STUN
 * error through sendError. Send indications and ChannelData messages carry client data outward;
 * each is checked against the allocation's permissions or channel bindings and forwarded to the
 * peer. Allocation state lives in AllocationManager, which DataMessageHandler also reads for
 * traffic in the other direction. Many failing requests also close the client connection.
 */
package com.ibm.turn.server;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.stun.attributes.ChannelNumberAttribute;
import com.ibm.stun.attributes.DataAttribute;
import com.ibm.stun.attributes.EvenPortAttribute;
import com.ibm.stun.attributes.LifetimeAttribute;
import com.ibm.stun.attributes.RequestedAddressTypeAttribute;
import com.ibm.stun.attributes.RequestedTransportAttribute;
import com.ibm.stun.attributes.ReservationTokenAttribute;
import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.attributes.XorMappedAddressAttribute;
import com.ibm.stun.attributes.XorPeerAddressAttribute;
import com.ibm.stun.attributes.XorRelayedAddressAttribute;
import com.ibm.stun.messages.BindingRequest;
import com.ibm.stun.messages.MessageType;
import com.ibm.stun.messages.StunIndication;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.utils.BaseStunConnection;
import com.ibm.stun.utils.Usage;
import com.ibm.turn.server.allocations.Allocation;
import com.ibm.turn.server.allocations.AllocationManager;
import com.ibm.turn.server.allocations.Binding;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TurnMessageHandler extends BaseStunConnection {

	private final static String CLASS_NAME = TurnMessageHandler.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * The base class gets the TurnPasswordManager singleton, which supplies long-term passwords by
	 * user name.
	 */
	public TurnMessageHandler(Usage usage) {
		super(usage, TurnPasswordManager.getInstance());
	}

	@Override
	public void requestReceived(StunRequest request) {
		if (logger.isLoggable(Level.FINE)) {
			StringBuffer buf = new StringBuffer(200);
			buf.append("Received request on: ");
			buf.append(request.getConnection());
			buf.append("\n");
			buf.append(request);
			logger.fine(buf.toString());
		}
		// Any request type not listed here gets a 500 error, and the connection stays open.
		switch (request.getType()) {
			case BINDING_REQUEST:
				handleBindingRequest((BindingRequest) request);
				break;
			case ALLOCATE_REQUEST:
				handleAllocateRequest(request);
				break;
			case REFRESH_REQUEST:
				handleRefreshRequest(request);
				break;
			case CREATE_PERMISSION_REQUEST:
				handleCreatePermissionRequest(request);
				break;
			case CHANNEL_BIND_REQUEST:
				handleChannelBindRequest(request);
				break;
			default:
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("Received an unsupported request. Ignoring.");
				}
				sendError(request, "requestReceived", 500, "Not supported here");
		}
	}

	/**
	 * Extends or deletes the client's allocation. A requested lifetime of 0 frees it, replies with
	 * LIFETIME 0 and then closes the connection. A nonzero lifetime with no allocation gives 437
	 * and a close. For example, a request with no LIFETIME asks for 3600, and the reply reports
	 * whatever lifetime the allocation holds after setLifetime.
	 */
	private void handleRefreshRequest(StunRequest request) {
		int desiredLifetime;
		LifetimeAttribute lifetimeAttribute = (LifetimeAttribute) request.getAttribute(StunAttribute.AttributeType.LIFETIME);
		if (lifetimeAttribute != null) {
			desiredLifetime = lifetimeAttribute.getLifetime();
		} else {
			desiredLifetime = 3600;
		}
		Allocation allocation = AllocationManager.getAllocation(request.getConnection());
		// A request with lifetime 0 and no allocation does not stop here; it falls through and
		// gets a success reply with lifetime 0, followed by a close.
		if (allocation == null && desiredLifetime > 0) {
			// No allocation to refresh: 437 (Allocation Mismatch)
			sendError(request, "handleRefreshRequest", 437, "Allocation Mismatch - No allocation to refresh");
			request.getConnection().close();
			return;
		}
		if (allocation != null) {
			// A lifetime of zero deletes the allocation
			if (desiredLifetime == 0) {
				allocation.free();
			} else {
				allocation.setLifetime(desiredLifetime);
			}
		}
		ByteBuffer response = request.generateResponse();
		if (desiredLifetime == 0) {
			LifetimeAttribute.dump(response, 0);
		} else {
			// The allocation cannot be null here, because a missing allocation with a nonzero
			// lifetime already returned above.
			LifetimeAttribute.dump(response, allocation.getLifetime());
		}
		request.finishResponse(response);
		request.sendResponse(response);
		// The connection closes only after the response is sent, so the client still receives the
		// confirmation of the deletion.
		if (desiredLifetime == 0) {
			request.getConnection().close();
		}

	}

	/**
	 * Installs or refreshes a permission for each XOR-PEER-ADDRESS in the request, so that peer
	 * data passes the isPermitted checks. With no peer address it returns 400 and leaves the
	 * connection open. With no allocation it returns 400 and closes the connection.
	 */
	private void handleCreatePermissionRequest(StunRequest request) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("handleCreatePermissionRequest for request = " + request.getTransactionId());
		}
		List<StunAttribute> peerAddressAttributes = request.getAttributes(StunAttribute.AttributeType.XOR_PEER_ADDRESS);
		if (peerAddressAttributes == null || peerAddressAttributes.size() == 0) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("peerAddressAttributes is null in requst = " + request.getTransactionId());
			}
			sendError(request, "handleCreatePermissionRequest", 400, "Bad Request - Peer Address not specified");
			return;
		}
		Allocation allocation = AllocationManager.getAllocation(request.getConnection());
		if (allocation == null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Failed to find allocation for  = " + request.getConnection().getRemoteAddress());
			}
			sendError(request, "handleCreatePermissionRequest", 400, "Bad Request - Allocation not found");
			request.getConnection().close();
			return;
		}			
		// All permissions are installed before the single success response. Each attribute is cast
		// straight to XorPeerAddressAttribute.
		for (StunAttribute attribute : peerAddressAttributes) {
			XorPeerAddressAttribute peerAddress = (XorPeerAddressAttribute) attribute;
			allocation.installRefreshPermission(peerAddress.getAddress());
		}
		ByteBuffer response = request.generateResponse();
		request.finishResponse(response);
		request.sendResponse(response);	
	}

	/**
	 * Binds a channel number to a peer address, or refreshes an existing binding. It checks in
	 * order: the allocation, the peer address, the channel number, and the number's range. Any
	 * failure gives 400, and only a missing allocation also closes the connection.
	 */
	private void handleChannelBindRequest(StunRequest request) {
		Allocation allocation = AllocationManager.getAllocation(request.getConnection());
		if (allocation == null) {
			sendError(request, "handleChannelBindRequest", 400, "Bad Request - Allocation not found");
			request.getConnection().close();
			return;
		}
		XorPeerAddressAttribute peerAddressAttribute = (XorPeerAddressAttribute) request.getAttribute(StunAttribute.AttributeType.XOR_PEER_ADDRESS);
		if (peerAddressAttribute == null) {
			sendError(request, "handleChannelBindRequest", 400, "Bad Request - Peer Address not specified");
			return;
		}
		ChannelNumberAttribute channelNumberAttribute = (ChannelNumberAttribute) request.getAttribute(StunAttribute.AttributeType.CHANNEL_NUMBER);
		if (channelNumberAttribute == null) {
			sendError(request, "handleChannelBindRequest", 400, "Bad Request - Channel Number not specified");
			return;
		}
		int channelNumber = channelNumberAttribute.getChannelNumber();
		// Valid channel numbers are 0x4000 through 0x7FFF
		if (channelNumber < 0x4000 || channelNumber > 0x7FFF) {
			sendError(request, "handleChannelBindRequest ", 400, "Bad Request - Channel Number not in Range");
			return;
		}
		InetSocketAddress peerAddress = peerAddressAttribute.getAddress();
		// Both directions must be unique. Suppose 0x4001 is bound to peer A. A request for
		// (0x4001, A) refreshes that binding. A request for (0x4001, B) fails because the number
		// is taken. A request for (0x4002, A) fails because A is already on 0x4001. Only a free
		// number with an unbound peer creates a binding.
		Binding channel = allocation.getBindingByNumber(channelNumber);
		if (channel == null) {
			channel = allocation.getBindingByAddress(peerAddress);
			if (channel != null) {
				// The peer is already bound to another channel number
				sendError(request, "handleChannelBindRequest", 400, "Bad Request - Peer Address already bound to a different channel number");
				return;
			}
			channel = allocation.createBinding(channelNumber, peerAddress);
		} else {
			if (!channel.getAddress().equals(peerAddress)) {
				// The channel number is already bound to another peer
				sendError(request, "handleChannelBindRequest", 400, "Bad Request - Channel number already bound to a different peer");
				return;
			}
			channel.refreshBinding();
		}
		// The peer's permission is installed or refreshed too, so a bound channel also lets that
		// peer's data through in DataMessageHandler.
		allocation.installRefreshPermission(peerAddress);
		ByteBuffer response = request.generateResponse();
		request.finishResponse(response);
		request.sendResponse(response);
	}

	/**
	 * Answers with the client's mapped address and creates no allocation.
	 */
	private void handleBindingRequest(BindingRequest bindingRequest) {
		//We create Allocation only in response to a TURN Allocate request and not in response to a STUN Binding request from the client.
		ByteBuffer response = bindingRequest.generateResponse();
		bindingRequest.addMappedAddressAttribute(response);
		bindingRequest.finishResponse(response);
		bindingRequest.sendResponse(response);
		// The allocation is looked up after the response is sent, so the reply goes out before any
		// close.
		Allocation allocation = AllocationManager.getAllocation(bindingRequest.getConnection());
		// over TCP the client closes the connection (RFC 5389 7.2.2): an Allocate may follow on it
		if (allocation == null && !bindingRequest.getConnection().isStream()) {
			bindingRequest.getConnection().close();
		}
	}

	/**
	 * A retransmitted Allocate, seen as an existing allocation with the same transaction ID, gets
	 * the same success response again, while a different ID gets 437 without closing. A new
	 * allocation must pass these checks in order: a requested transport (400), UDP only (442), an
	 * address family the manager supports (440), and not both EVEN-PORT and RESERVATION-TOKEN
	 * (400). If creation fails the reply is 508. Each of these failures closes the connection.
	 */
	private void handleAllocateRequest(StunRequest request) {
		ClientConnection connection = request.getConnection();
		Allocation allocation = AllocationManager.getAllocation(connection);
		if (allocation != null) {
			// Repeated requests are accepted - no error 
			if (!Arrays.equals(allocation.getTransactionId(), request.getTransactionId())) {
				sendError(request, "handleAllocateRequest", 437, "Allocation Mismatch - Transaction ID does not match existing allocation");
				return;
			}
		} else {
			RequestedTransportAttribute requestedTransportAttribute = (RequestedTransportAttribute) request.getAttribute(StunAttribute.AttributeType.REQUESTED_TRANSPORT);
			if (requestedTransportAttribute == null) {
				sendError(request, "handleAllocateRequest", 400, "Bad Request - No Requested Transport provided");
				connection.close();
				return;
			}
			// Only UDP (17) is supported as requested transport
			if (requestedTransportAttribute.getTransport() != RequestedTransportAttribute.TRANSPORT_UDP) {
				sendError(request, "handleAllocateRequest", 442, "Unsupoorted Transport Protocol");
				connection.close();
				return;
			}
			RequestedAddressTypeAttribute requestedAddressTypeAttribute = (RequestedAddressTypeAttribute) request.getAttribute(StunAttribute.AttributeType.REQUESTED_ADDRESS_TYPE);
			// The default is IPv4, so IPv6 is allocated only when the client asks for it and
			// AllocationManager.supportIpv6() is true.
			int requestAddressType = RequestedAddressTypeAttribute.IPv4;
			// If the REQUESTED-ADDRESS-FAMILY attribute is absent, an IPv4 relayed address is allocated.
			if (requestedAddressTypeAttribute != null) {
				requestAddressType = requestedAddressTypeAttribute.getAddressType();
			}			
			if (requestAddressType == RequestedAddressTypeAttribute.IPv6
					&& !AllocationManager.supportIpv6()) {
				sendError(request, "handleAllocateRequest", 440, "Address Family not Supported");
				connection.close();
				return;
			}
			EvenPortAttribute evenPortAttribute = (EvenPortAttribute) request.getAttribute(StunAttribute.AttributeType.EVEN_PORT);
			ReservationTokenAttribute reservationTokenAttribute = (ReservationTokenAttribute) request.getAttribute(StunAttribute.AttributeType.RESERVATION_TOKEN);
			// EVEN-PORT and RESERVATION-TOKEN must not both be present
			if (reservationTokenAttribute != null && evenPortAttribute != null) {
				sendError(request, "handleAllocateRequest", 400, "Bad Request - Reservation Token and Even Port Mismatch");
				connection.close();
				return;
			}
			LifetimeAttribute lifetimeAttribute = (LifetimeAttribute) request.getAttribute(StunAttribute.AttributeType.LIFETIME);
			// The LIFETIME, EVEN-PORT and RESERVATION-TOKEN attributes are passed on as they are,
			// any of them possibly null, for createAllocation to interpret.
			allocation = AllocationManager.createAllocation(requestAddressType, connection, request.getTransactionId(), lifetimeAttribute, evenPortAttribute,
					reservationTokenAttribute);
			if (allocation == null) {
				// No relayed transport address could be allocated: 508 (Insufficient Capacity)
				sendError(request, "handleAllocateRequest", 508, "Insufficient Port Capacity");
				connection.close();
				return;
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("New allocation  = " + Arrays.toString(request.getTransactionId()) + " connection = " + connection.toString());
			}
		}
		// The success response holds XOR-RELAYED-ADDRESS (the allocation's public address),
		// LIFETIME, an optional RESERVATION-TOKEN, and XOR-MAPPED-ADDRESS (the client's address as
		// seen by this server). The transaction ID is passed to both XOR dumps because the XOR
		// encoding needs it.
		ByteBuffer response = request.generateResponse();
		XorRelayedAddressAttribute.dump(response, request.getTransactionId(), allocation.getPublicAddress().getAddress().getAddress(), allocation
				.getPublicAddress().getPort());
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("New XorRelayedAddressAttribute Address: " + allocation.getPublicAddress().getAddress() + " port = " + allocation.getPublicAddress().getPort());
		}
		LifetimeAttribute.dump(response, allocation.getLifetime());
		// A reservation token is added only when the allocation holds one.
		if (allocation.getReservationToken() != null) {
			ReservationTokenAttribute.dump(response, allocation.getReservationToken());
		}
		XorMappedAddressAttribute.dump(response, request.getTransactionId(), connection.getRemoteAddress().getAddress().getAddress(), connection
				.getRemoteAddress().getPort());
		request.finishResponse(response);
		request.sendResponse(response);
	}

	/**
	 * Sends a STUN error response. The method name is used only in the FINEST log line, and the
	 * connection is never closed here; callers that need a close do it themselves.
	 */
	private void sendError(StunRequest request, String method, int error, String reason) {
		if (logger.isLoggable(Level.FINEST)) {
			StringBuffer buff = new StringBuffer();
			buff.append("Error: ");
			buff.append(error);
			buff.append(" Method: ");
			buff.append(method);
			buff.append(" Reason: ");
			buff.append(reason);
			logger.finest(buff.toString());
		}
		request.sendErrorMessage(error, reason);
	}

	/**
	 * Forwards the DATA payload of a Send indication to the peer in XOR-PEER-ADDRESS. Other
	 * indication types, a missing attribute, no allocation, or an unpermitted peer each cause a
	 * silent drop; the client gets no error, since indications have no response.
	 */
	@Override
	public void indicationReceived(StunIndication indication) {
		if (logger.isLoggable(Level.FINE)) {
			StringBuffer buf = new StringBuffer(200);
			buf.append("Received indication on: ");
			buf.append(indication.getConnection());
			buf.append("\n");
			buf.append(indication);
			logger.fine(buf.toString());
		}
		if (indication.getType() != MessageType.SEND_INDICATION) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Only Send Indications are supported by the TURN server. Ignoring.");
			}
			return;
		}
		XorPeerAddressAttribute peerAddressAttribute = (XorPeerAddressAttribute) indication.getAttribute(StunAttribute.AttributeType.XOR_PEER_ADDRESS);
		if (peerAddressAttribute == null) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Send Indication does not contain a Peer Address attribute");
			}
			return;
		}
		DataAttribute dataAttribute = (DataAttribute) indication.getAttribute(StunAttribute.AttributeType.DATA);
		if (dataAttribute == null) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Send Indication does not contain a Data attribute");
			}
			return;
		}
		Allocation allocation = AllocationManager.getAllocation(indication.getConnection());
		if (allocation != null) {
			if (!allocation.isPermitted(peerAddressAttribute.getAddress())) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("No permission exists for peer. Can't send data from: " + allocation.getExternalAddress() + " to: "
							+ peerAddressAttribute.getAddress());
				}
				return;
			}
			try {
				// The destination is built from the attribute's raw IP bytes and port, while the
				// permission check above used getAddress(). InetAddress.getByAddress throws
				// UnknownHostException only for an address array of illegal length, and in that
				// case the data is dropped after printing the stack trace.
				InetSocketAddress destination = new InetSocketAddress(InetAddress.getByAddress(peerAddressAttribute.getIp()), peerAddressAttribute
						.getPort());
				ClientConnection connection = allocation.getConnection(destination);
				if (logger.isLoggable(Level.INFO)) {
					StringBuffer buf = new StringBuffer(200);
					buf.append("Received Data Indication from client: ");
					buf.append(indication.getConnection().getRemoteAddress());
					buf.append(". Sending Data to Peer on: ");
					buf.append(connection);
					logger.info(buf.toString());
				}
				// The peer receives the bare DATA bytes, with no STUN framing.
				connection.send(ByteBuffer.wrap(dataAttribute.getData()));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles one ChannelData message, starting at the buffer's current position. The buffer may
	 * hold several messages, so every path leaves the position where the next message should
	 * begin. The 4-byte header holds a 16-bit channel number and a 16-bit length. The data is
	 * padded to a multiple of 4, so a length of 5 gives padding 3 and a length of 8 gives padding
	 * 0.
	 */
	@Override
	public void channelDataReceived(ClientConnection connection, ByteBuffer message) {
		if (logger.isLoggable(Level.FINE)) {
			StringBuffer buf = new StringBuffer(200);
			buf.append("Received CahnnelData on: ");
			buf.append(connection);
			buf.append("\n");
			buf.append(message);
			logger.fine(buf.toString());
		}
		int channelNumber = message.getShort();
		int len = message.getShort();
		int padding = (4-len%4)%4; //ChannelData messages are 0 padded to make them a multiple of a 4 bytes	
		Allocation allocation = AllocationManager.getAllocation(connection);
		if (allocation == null) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("A message received from a client without an allocation");
			}
			// With no allocation, the data and its padding are skipped. For example, length 5
			// moves the position forward by 5 + 3 = 8 bytes.
			message.position(message.position()+len+padding);//move to next message
			return;			
		}
		// Only channels bound through ChannelBind on this allocation are accepted. Data on any
		// other number is skipped in the same way.
		Binding channel = allocation.getBindingByNumber(channelNumber);
		if (channel == null) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("A Message received on a channel not established by this allocation");
			}
			message.position(message.position()+len+padding);//move to next message
			return;
		}

		// Limit the buffer to this message's data while sending it
		int remaining = message.remaining();
		// The original limit is saved so that it can be restored after the send and later messages
		// in the buffer stay reachable.
		int limit = message.limit();
		// The limit is narrowed only when more than len bytes remain. With exactly len or fewer
		// bytes left, the buffer already ends at this message's data.
		if (remaining > len) {
			message.limit(message.position()+len);
		}
		if (logger.isLoggable(Level.INFO)) {
			StringBuffer buf = new StringBuffer(200);
			buf.append("Sending (Channel) Data from: ");
			buf.append(connection);
			buf.append(" To: ");
			buf.append(channel.getAddress());
			logger.info(buf.toString());
		}
		// The data goes to the bound peer through a connection created from the allocation's
		// external connection.
		allocation.getExternalConnection().createConnection(channel.getAddress(), null).send(message);
		message.limit(limit);
		if (padding > 0 && message.remaining() >= padding) { //message.remaining might be less than padding
			message.position(message.position()+padding);//move to next message
		}
	}
}
