/*
 * Pairs outgoing STUN requests with their responses by transaction id. sendRequest records the
 * handler, and any encryption key in AuthenticationManager, before sending. responseReceived finds
 * both by the response's id, drops unauthenticated answers to keyed requests, and removes the
 * entry before calling the handler. Subclasses supply the transport through send(ByteBuffer).
 */
package com.ibm.stun.utils;

import com.ibm.stun.client.ResponseHandler;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.messages.StunResponse;

import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseStunClientConnection extends BaseStunConnection {
	private static final String CLASS_NAME = BaseStunClientConnection.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * The table is static, so every client connection shares it, and a response can reach a
	 * handler registered through another connection with the same transaction id.
	 */
	private static Map<TransactionId, ResponseHandler> _responseHandlers = new Hashtable<TransactionId, ResponseHandler>(); //<TransactionId , ResponseHandler>

	
	public BaseStunClientConnection(Usage usage, PasswordsManager psManager) {
		super(usage, psManager);
	}
	
	public void sendRequest(StunRequest request, ResponseHandler handler) {
		// Without a handler nothing is registered, not even the key, so the response is later
		// logged as unmatched and dropped.
		if (handler != null) {
			TransactionId tId = new TransactionId(request.getTransactionId());
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Setting response handler for transaction id: " + tId);
			}
			_responseHandlers.put(tId, handler);
			if (request.getEncryptionKey() != null) {
				AuthenticationManager.instance().setRequestEncryptionKey(tId, request.getEncryptionKey());
			}
		}

		send(request.toByteBuffer());
	}
	
	public void clearRequestProcessor(StunRequest request) {
		TransactionId tId = new TransactionId(request.getTransactionId());
		// Frees the handler and key, so a response that arrives later finds no handler.
		ResponseHandler handler = _responseHandlers.remove(tId);
		AuthenticationManager.instance().removeRequestEncryptionKey(tId);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Clearing transaction id: " + tId + " Handler: " + handler);
		}
	}
	
	public abstract void send(ByteBuffer data);
	
	public abstract boolean isStream();
	
	public void send(byte[] data) {
		send(ByteBuffer.wrap(data));
	}

	@Override
	public void responseReceived(StunResponse response) {
		TransactionId tId = new TransactionId(response.getTransactionId());
		//lets check it was authenticated as we want
		if (!response.isAuthenticated() && AuthenticationManager.instance().getRequestEncryptionKey(tId) != null) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Authentication failed for response: " + response);
			}
			return;
		}
		AuthenticationManager.instance().removeRequestEncryptionKey(tId);
		ResponseHandler responseHandler = _responseHandlers.remove(tId); 
		if (responseHandler != null) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Received response for transaction id: " + tId + " Handler: " + responseHandler);
			}
			responseHandler.handleResponse(response);
		} else if (logger.isLoggable(Level.FINER)) {
			logger.finer("Could not find Response Handler for transaction id: " + tId);
		}
	}

}
