/*
 * Receives raw bytes from a network connection and routes them. Complete STUN messages are parsed
 * and passed, by message class, through checks to the requestReceived, indicationReceived or
 * responseReceived hooks. Other bytes go to dataReceived on mixed connections or to
 * channelDataReceived for ChannelData. The Usage, when set, decides which methods are supported
 * and which need authentication, and the PasswordsManager is passed to message parsing. Each
 * receive hook defaults to logging a warning, and requests also get a 500 error, so subclasses
 * override only what they accept.
 */
package com.ibm.stun.utils;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.DataUtils;
import com.ibm.stun.messages.StunIndication;
import com.ibm.stun.messages.StunMessage;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.messages.StunResponse;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseStunConnection implements ConnectionListener {
	private static final String CLASS_NAME = BaseStunConnection.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private Usage _usage = null;
	private PasswordsManager _psManager = null;

	public BaseStunConnection(Usage usage, PasswordsManager psManager) {
		_usage = usage;
		_psManager = psManager;
	}
	
	@Override
	public void onData(ClientConnection connection, ByteBuffer data) {
		// A stream can carry several messages back to back in one buffer, so it is walked one
		// complete message at a time; a trailing partial message stops the loop and stays unread
		// at the buffer's position.
		if (connection.isStream()) {
			while (StunMessage.isCompleteMessage(data)) {
				// The end is fixed before handling because the handler may or may not consume the
				// bytes, so the loop moves on even when the handler leaves the position untouched.
				int end = data.position() + StunMessage.getMessageLength(data);
				handleBuffer(connection, data);
				if (data.position() < end) {
					data.position(end); // a handler that did not take the message: step past it
				}
			}
		} else {
			// Non-stream data is handled as a single unit, with no loop.
			handleBuffer(connection, data);
		}

	}
	
	private void handleBuffer(ClientConnection connection, ByteBuffer data){
		// Both checks are needed: anything incomplete or not STUN, such as ChannelData or
		// application bytes, falls through to handleData.
		if (StunMessage.isCompleteMessage(data) && StunMessage.isStunMessage(data)) {
			StunMessage message = StunMessage.createStunMessage(connection, data, _usage, _psManager);
			// A null result means the method is unknown; the bytes are logged and dropped with no
			// reply.
			if (message == null) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("Received a STUN message of an unknown method: " + connection.getRemoteAddress() + "\n" + DataUtils.byteBufferToString(data));
				}
				return;
			}
			switch (message.getType().getMessageClass()) {
				case REQUEST:
					handleRequest(connection, (StunRequest) message);
					break;
				case INDICATION:
					handleIndication(connection, (StunIndication) message);
					break;
				case SUCCSESS_RESPONSE:
				case ERROR_RESPONSE:
					handleResponse(connection, (StunResponse) message);
					break;
				// Other message classes are ignored silently.
				default:
					break;
			}
		} else {
			handleData(connection, data);
		}
	}
	
	private void handleData(ClientConnection connection, ByteBuffer data){
		// A mixed connection hands every non-STUN buffer to dataReceived before any ChannelData
		// check, so ChannelData is never recognised there.
		if (isMixedConnection()) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Received Data from: " + connection.getRemoteAddress() + "\n" + DataUtils.byteBufferToString(data));
			}
			dataReceived(data);
			return;
		}
		if(StunMessage.isCompleteMessage(data) && StunMessage.isChannelDataMessage(data)) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Received ChannelData from: " + connection.getRemoteAddress() + "\n" + DataUtils.byteBufferToString(data));
			}
			channelDataReceived(connection, data);
		} else if (logger.isLoggable(Level.WARNING)) {
			logger.warning("Received invalid message: " + connection.getRemoteAddress() + "\n" + DataUtils.byteBufferToString(data));
		}
	}

	private void handleIndication(ClientConnection connection, StunIndication indication) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Received a STUN indication from: " + connection.getRemoteAddress() + "\n" + indication.toString());
		}
		// With no Usage, the support and authentication checks are skipped; only unknown
		// attributes can still drop the indication.
		if (_usage != null) {
			// Indications get no reply, so each failed check only logs and returns.
			if (!_usage.isSupported(indication.getType().getMethod())) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("This STUN Indication is not supported. Ignoring");
				}
				return;
			}
			Usage.AuthenticationType authenticationType = _usage.getAuthenticationType(indication.getType().getMethod());
			if (authenticationType != Usage.AuthenticationType.NONE && !indication.isAuthenticated()) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("This STUN Indication is not Authenticated. Ignoring");
				}		 	
				return;

			}
		}
		List<Short> unknownAttributes = indication.getUnknownAttributes();
		if (unknownAttributes != null) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Received an indication with unknown attributes: " + unknownAttributes);
			}
			return;
		}
		indicationReceived(indication);
	}

	private void handleRequest(ClientConnection connection, StunRequest request) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Received a STUN request from: " + connection.getRemoteAddress() + "\n" + request.toString());
		}
		if (_usage != null) {
			if (!_usage.isSupported(request.getType().getMethod())) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("This STUN Request is not supported here. Returning error.");
				}
				request.sendErrorMessage(400, "Bad Request - Request not supported");
				return;
			}
			Usage.AuthenticationType authenticationType = _usage.getAuthenticationType(request.getType().getMethod());
			// Authentication is checked before unknown attributes, so an unauthenticated request
			// that also has unknown attributes gets the authentication error, not a 420.
			if (authenticationType != Usage.AuthenticationType.NONE && !request.isAuthenticated()) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("This STUN Request is not Authenticated. Returning error.");
				}		 	
				request.sendAuthenticationError(_usage);
				return;

			}
		}
		List<Short> unknownAttributes = request.getUnknownAttributes();
		// A non-null list, even an empty one, stops the request with a 420 that lists the
		// attributes.
		if (unknownAttributes != null) {
			request.sendErrorMessage(420, "Unknown Attribute", unknownAttributes);  
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Received a request with unknown attributes: " + unknownAttributes);
			}
			return;
		}
		requestReceived(request);
	}

	private void handleResponse(ClientConnection connection, StunResponse response) {

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Received a STUN response from: " + connection.getRemoteAddress() + "\n" + response.toString());
		}
		// No checks are made here; subclasses such as BaseStunClientConnection check
		// authentication in responseReceived.
		responseReceived(response);
	}
	
	//Support Mixed Connections - non-STUN data is passed to dataReceived
	public boolean isMixedConnection() { 
		return false;
	}
	
	//Mixed
	public void dataReceived(ByteBuffer data) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.warning("Do not support DATA messages");
		}

	}
	
	//Non-mixed
	public void channelDataReceived(ClientConnection connection, ByteBuffer data) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.warning("Do not support ChannelData messages");
		}

	}
	
	public void requestReceived(StunRequest request) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.warning("Do not support Requests messages");
		}
		// Unless this is overridden, every request that passes the checks is answered with a 500
		// error.
		request.sendErrorMessage(500, "Internal Error - do not support STUN requests");
	}
	
	public void responseReceived(StunResponse response) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.warning("Do not support Responses messages");
		}
	}
	
	public void indicationReceived(StunIndication indication) {
		if (logger.isLoggable(Level.WARNING)) {
			logger.warning("Do not support Indicatiosn messages");
		}
	}

	/**
	 * Connection lifecycle events need no handling here.
	 */
	@Override
	public void onClosed(ClientConnection connection) {

	}

	@Override
	public void onConnected(ClientConnection connection) {

	}

	@Override
	public void onSendCompleted(ClientConnection connection) {

	}

}
