/*
 * Represents a relayed connection to one peer through a TURN allocation held by a
 * TurnServerConnection. The constructor registers this object with the TURN connection under the
 * peer address and sends a CreatePermission request for that peer. The asynchronous answer arrives
 * in requestProcessorDone, which sets the active flag. Outgoing data is wrapped in Send
 * indications. startKeepAlive adds a periodic permission refresher, and close stops it and
 * unregisters the peer.
 */
package com.ibm.ice.connections;

import com.ibm.network.agent.connectivity.DataUtils;
import com.ibm.stun.attributes.ErrorCodeAttribute;
import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.client.Refresher;
import com.ibm.stun.client.RequestProcessor;
import com.ibm.stun.client.RequestProcessorListener;
import com.ibm.stun.messages.CreatePermissionRequest;
import com.ibm.stun.messages.SendIndication;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.messages.StunResponse;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IceRelayedConnection extends IceConnection implements RequestProcessorListener {
	protected static final Logger logger = Logger
			.getLogger(IceRelayedConnection.class.getName());

	private static final int REFRESH_TIMEOUT = 270;

	protected InetSocketAddress _peerAddress;

	private TurnServerConnection _turnConnection;

	/**
	 * Returned by isConnectionActive; requestProcessorDone overwrites it with the real outcome.
	 */
	private boolean _permissionCreated = false;

	private Refresher _permissionsRefresher = null;

	public IceRelayedConnection(InetSocketAddress peerAddress,
			TurnServerConnection turnConnection) {
		_peerAddress = peerAddress;
		_turnConnection = turnConnection;
		// Registering first lets Data indications from this peer be routed here, and starts the
		// TURN connection's allocation refresher if none is running.
		_turnConnection.setClientConnection(_peerAddress, this);
		createPermission();
	}

	@Override
	public boolean isConnectionActive() {
		return _permissionCreated;
	}

	public void createPermission() {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Creating permissions for " + toString());
		}
		CreatePermissionRequest r = CreatePermissionRequest
				.createRequest(_peerAddress);
		RequestProcessor p = new RequestProcessor(_turnConnection, r, this);
		p.sendAsynchronous(0); // TODO: verify start trans time
		// Set before any answer arrives, so the connection counts as active while the request is
		// pending; a failed or timed-out request sets it back to false.
		_permissionCreated = true;
	}

	@Override
	public void startKeepAlive() {
		super.startKeepAlive();
		
		// start a Refresher to refresh the permission periodically
		_permissionsRefresher = new Refresher(_turnConnection,
				REFRESH_TIMEOUT) {

			@Override
			public StunRequest createRequest() {
				// Each refresh builds a new CreatePermission request for the same peer; the
				// refresher is stopped only in close.
				return CreatePermissionRequest.createRequest(_peerAddress);
			}
		};
	}

	@Override
	public void close() {
		super.close();
		if (_permissionsRefresher != null) {
			_permissionsRefresher.stop();
		}
           // Channel number 0 is passed, so any channel-map entry keyed 0 is dropped too; removing
           // the last registration stops the allocation refresher.
           _turnConnection.removeClientConnection(_peerAddress, 0); // TODO - get channel number
	}

	@Override
	public void send(ByteBuffer data) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Sending relayed. Data: "
					+ DataUtils.byteBufferToString(data));
		}
		// even if we do support ChannelData with this type of connection, we use the Indications anyway
		ByteBuffer indication = SendIndication
				.generateIndication(data, _peerAddress);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Sending relayed. Indication: "
					+ DataUtils.byteBufferToString(indication));
		}
		_turnConnection.send(indication);
	}

	public InetSocketAddress getLocalAddress() {
		// Null until the TURN allocation has succeeded.
		return _turnConnection.getAllocatedAddress();
	}

	public InetSocketAddress getRemoteAddress() {
		return _peerAddress;
	}

	public boolean isSecured() {
		return false;
	}

	public boolean isStream() {
		return false;
	}

	public ByteBuffer getData() {
		return null; // TODO - not sure we need this?
	}

	/**
	 * Handles the answer to the CreatePermission request. A failure with a null response is logged
	 * as a timeout with the request's transaction id; otherwise the ERROR_CODE attribute is
	 * logged.
	 */
	public void requestProcessorDone(RequestProcessor rp) {
		if (rp.isOkResponse()) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Create permissions done for " + toString());
			}
			_permissionCreated = true;
		} else {
			_permissionCreated = false;
			if (logger.isLoggable(Level.WARNING)) {
				StunResponse response = rp.getResponse();
				if (response != null) {
					logger.warning("Create permissions failed for "
							+ ((ErrorCodeAttribute) rp.getResponse().getAttribute(
									StunAttribute.AttributeType.ERROR_CODE)).toString()
							+ " "
							+ toString());
				} else {
					logger.warning("TimedOut for CreatePermission request = "
							+ Arrays.toString(rp.getRequest()
							.getTransactionId()));
				}
			}
		}
	}

}
