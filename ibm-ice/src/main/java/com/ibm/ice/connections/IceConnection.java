/*
 * Abstract STUN client connection that runs both sides of an ICE connectivity check. Outgoing
 * checks are sent by a RequestProcessor, and ConnectivityCheckHandler reports their result to the
 * client listener. Incoming binding requests are stored, and a repeated transaction is answered
 * with the response already given. A new request is parsed and handed to the server listener,
 * which answers later through sendConnectivityCheckResponse or
 * sendConnectivityCheckRoleConflictResponse. The keep-alive reuses the credentials of the last
 * outgoing check. The stored request and response flags are guarded by this object's monitor.
 */
package com.ibm.ice.connections;

import com.ibm.ice.impl.ICEPasswordsManager;
import com.ibm.ice.impl.IceDatagramSocket;
import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.stun.attributes.AddressAttribute;
import com.ibm.stun.attributes.ErrorCodeAttribute;
import com.ibm.stun.attributes.IceControlledAttribute;
import com.ibm.stun.attributes.IceControllingAttribute;
import com.ibm.stun.attributes.PriorityAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.attributes.UserNameAttribute;
import com.ibm.stun.client.Refresher;
import com.ibm.stun.client.RequestProcessor;
import com.ibm.stun.client.RequestProcessorListener;
import com.ibm.stun.messages.BindingRequest;
import com.ibm.stun.messages.MessageMethod;
import com.ibm.stun.messages.MessageType;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.messages.StunResponse;
import com.ibm.stun.utils.BaseStunClientConnection;
import com.ibm.stun.utils.Usage;
import com.ibm.stun.utils.Usage.AuthenticationType;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class IceConnection extends	BaseStunClientConnection implements ClientConnection{
	private static final String CLASS_NAME = IceConnection.class.getName();

	private final Logger logger = Logger.getLogger(CLASS_NAME);

	// Refresh interval handed to the keep-alive Refresher.
	private static final int TR = 15;  

	protected IceConnectivityCheckClientListener _connectivityCheckClientListener;
	protected IceConnectivityCheckServerListener _connectivityCheckServerListener;
	private IceConnectionDataListener _dataListener;
	/**
	 * The last new binding request received. A retransmission is matched against it by transaction
	 * ID.
	 */
	private BindingRequest _receivedConnectivityCheck = null;
	/**
	 * Set once a success or role-conflict reply has gone out for _receivedConnectivityCheck, so a
	 * retransmission gets the same reply again.
	 */
	private boolean _returnedSuccessResponse = false;
	private boolean _returnedRoleConflictResponse = false;

	private RequestProcessor _connectivityCheckProcessor = null;
	private ConnectivityCheckHandler _connectivityCheckHandler = null;
	private Refresher _keepAliveHandler = null;
	/**
	 * Credentials kept from sendConnectivityCheck. The keep-alive requests built in startKeepAlive
	 * reuse them.
	 */
	protected String _username = null;
	protected String _password = null;
	private IceDatagramSocket _datagramSocket = null;


	public IceConnection () {
		super(createUsage(), ICEPasswordsManager.getInstance());
	}

	private static Usage createUsage() {
		Usage usage =  new Usage(false);
		// Incoming BINDING requests are handled as a server method with short-term authentication.
		usage.setServerMethodUsage(MessageMethod.BINDING, true, AuthenticationType.SHORT_TERM);
		return usage;

	}

	/**
	 * Sets the IceConnectivityCheckClientListener to the class that handles client specific ICE messages
	 * @param listener
	 */
	public void setConnectivityCheckClientListener(IceConnectivityCheckClientListener listener) {
		this._connectivityCheckClientListener = listener;
	}

	/**
	 * Sets the IceConnectivityCheckServerListener to the class that handles server specific ICE messages
	 * @param listener
	 */
	public void setConnectivityCheckServerListener(IceConnectivityCheckServerListener listener) {
		this._connectivityCheckServerListener = listener;
	}
	
	public void setDataListener(IceConnectionDataListener listener) {
		this._dataListener = listener;
	}
	
	/**
	 * This method overrides ClientConnection setListener. It should not be used by the application; it only logs an error. 
	 */
	public void setListener(ConnectionListener listener) {
		if (logger.isLoggable(Level.SEVERE)) {
			logger.severe("Application should not call serListener on an IceConnection object");
		}
	}


	/**
	 * Sends ICE Connectivity check request to the other side.  
	 * @param username
	 * @param password
	 * @param priority
	 * @param useCandidate
	 * @param isControlling
	 * @param tieBreaker
	 */
	public void sendConnectivityCheck(String username,
			String password, 
			int priority, 
			boolean useCandidate,
			boolean isControlling,
			long tieBreaker) {

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Sending connectivty check to peer. Priority: " + priority + " Use Candidate: " + useCandidate + " Is Controlling: " + isControlling  + " Tie Breaker: " + tieBreaker) ;
		}

		// These are stored before sending, so a later startKeepAlive signs with the same
		// credentials.
		_username = username;
		_password = password;
		BindingRequest connectivityCheckRequest = BindingRequest.createRequest(username, password, true, priority, useCandidate, isControlling,  tieBreaker);
		// A fresh handler is made for each check, so an ignoreFailures call from an earlier cancel
		// doesn't carry over.
		_connectivityCheckHandler = new ConnectivityCheckHandler() ;
		_connectivityCheckProcessor = new RequestProcessor(this, connectivityCheckRequest, _connectivityCheckHandler) ;
		_connectivityCheckProcessor.sendAsynchronous(0); 
	}

	public abstract  boolean isConnectionActive();

	/**
	 * Cancels an existing ongoing ICE Connectivity check.
	 */   
	public void cancelConnectivityCheck() {
		// The processor is cleared, so a second cancel does nothing. Only failures are suppressed:
		// a success response arriving later still reaches onConnectivityCheckSucceeded.
		if (_connectivityCheckProcessor != null) {
			_connectivityCheckProcessor.stopRetransmissions();
			_connectivityCheckHandler.ignoreFailures();
			_connectivityCheckProcessor  = null;
		}
	}

	/**
	 * Send an ICE Connectivity Check Response to the other side
	 */
	public synchronized void sendConnectivityCheckResponse() {
		if (_receivedConnectivityCheck != null && logger.isLoggable(Level.FINE)) {
			logger.fine("Sending response on " +_receivedConnectivityCheck.getConnection());
		}

		// With no stored request this does nothing. The flag lets a retransmitted request get this
		// same success response.
		if (_receivedConnectivityCheck != null) {
			sendResponseToConnectivityCheck(_receivedConnectivityCheck);
			_returnedSuccessResponse = true;
		}
	}

	public synchronized void sendConnectivityCheckRoleConflictResponse() {
		if (_receivedConnectivityCheck != null) {
			// Error 487 is the code ConnectivityCheckHandler treats as a role conflict on the
			// checking side.
			_receivedConnectivityCheck.sendErrorMessage(487, "Role Conflict");
			_returnedRoleConflictResponse = true;
		}
	}

	public void startKeepAlive() {

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Starting KEEP alive");
		}

		// Call only after sendConnectivityCheck; otherwise _username and _password are still null
		// when the refresher builds its request.
		_keepAliveHandler = new Refresher(this, TR) {
			public StunRequest createRequest() {
				// Keep-alive binding requests carry priority 0, no USE-CANDIDATE and no
				// controlling role.
				return BindingRequest.createRequest(_username, _password, false, 0, false, false, 0);
			}
		};
	}

	public void close() {

		if (_keepAliveHandler != null) {
			_keepAliveHandler.stop();
			_keepAliveHandler  = null;
		}
		
		// The socket is only closed, not cleared, so getDatagramSocket afterwards returns the
		// closed socket.
		if (_datagramSocket != null) {
			_datagramSocket.close();
		}
	}

	public boolean isMixedConnection() {
		return true;
	}

	public void dataReceived(ByteBuffer data) {
		// Data that arrives while no data listener is set is dropped.
		if (_dataListener != null) {
			_dataListener.onData(data);
		}
	}

	public void requestReceived(StunRequest request) {

		// Currently we do not support Stun requests other than binding requests
		if (request.getType() != MessageType.BINDING_REQUEST) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Received a STUN Request on " + this + " which is not Binding " + request);
			}
			// Each non-binding request gets error 500 and is neither stored nor passed to the
			// listener.
			request.sendErrorMessage(500, "Internal Error - do not support STUN requests other then Binding");
			return;
		}

		synchronized (this) { // as the response methods, which read what is stored here
		// Check for STUN retransmission of the binding request and resend the response.
		if ((_receivedConnectivityCheck != null) && Arrays.equals(_receivedConnectivityCheck.getTransactionId(), request.getTransactionId())) {
			// A retransmission that arrives before any reply was sent falls through both branches
			// and is dropped. The listener is not called a second time.
			logger.fine("Received a STUN Retransmission on " + this);
			if (_returnedSuccessResponse) {
				logger.fine("Resending success response");
				sendResponseToConnectivityCheck(_receivedConnectivityCheck);
			} else if  (_returnedRoleConflictResponse) {
				logger.fine("Resending role conflict response");
				_receivedConnectivityCheck.sendErrorMessage(487, "Role Conflict");
			}
			return;
		}

		// If the request is not STUN retransmission - store the request and parse the required parameter
		_receivedConnectivityCheck = (BindingRequest)request;
		_returnedSuccessResponse = false;
		_returnedRoleConflictResponse = false;
		}

		// With no server listener the request stays stored but gets no reply here.
		if (_connectivityCheckServerListener != null) {
			int priority = 0;
			boolean useCandidate  = false; 
			boolean isControlling = false;
			boolean isControlled = false;
			long tieBreaker = 0;
			String userName = null;

			PriorityAttribute priorityAttribute = (PriorityAttribute) request.getAttribute(AttributeType.PRIORITY); 
			if (priorityAttribute != null) {
				priority = priorityAttribute.getPriority();
			}

			if (request.getAttribute(AttributeType.USE_CANDIDATE) != null) {
				useCandidate = true;
			}

			IceControllingAttribute iceControllingAttribute = (IceControllingAttribute) request.getAttribute(AttributeType.ICE_CONTROLLING);
			if (iceControllingAttribute != null) {
				isControlling = true;
				tieBreaker = iceControllingAttribute.getTieBreaker();
			}

			IceControlledAttribute iceControlledAttribute = (IceControlledAttribute) request.getAttribute(AttributeType.ICE_CONTROLLED);
			if (iceControlledAttribute != null) {
				isControlled = true;
				// If both ICE-CONTROLLING and ICE-CONTROLLED are present, both flags are set and
				// the tie-breaker comes from ICE-CONTROLLED, because it is read last.
				tieBreaker = iceControlledAttribute.getTieBreaker();
			}

			UserNameAttribute usernameAttribute = (UserNameAttribute) request.getAttribute(AttributeType.USERNAME); 
			if (usernameAttribute != null) {
				userName = new String(usernameAttribute.getUserName());
			}

			// A binding request with no PRIORITY, ICE-CONTROLLING, ICE-CONTROLLED or
			// USE-CANDIDATE, such as a keep-alive, is answered at once without the listener. For
			// example, a bare request carrying only USERNAME gets a success response straight
			// away.
			if ((priorityAttribute == null) && (iceControllingAttribute == null) && (iceControlledAttribute  == null) && (useCandidate == false)) {
				sendResponseToConnectivityCheck(_receivedConnectivityCheck);
			} else {
				_connectivityCheckServerListener.onConnectivityCheckRequest(this, priority, useCandidate, isControlling, isControlled, tieBreaker, userName);
			}
		}
	}

	private void sendResponseToConnectivityCheck(BindingRequest request) {
		// Generate a binding response and send it back to the initiator
		ByteBuffer response = request.generateResponse();

		// Reply back with the mapped address
		request.addMappedAddressAttribute(response);
		// The mapped-address attribute is added before finishResponse, and the response is sent
		// only after it.
		request.finishResponse(response);
		request.sendResponse(response);

	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Both addresses come from the subclass's getLocalAddress and getRemoteAddress.
		sb.append("Local: ").append(getLocalAddress());
		sb.append(" Remote: ").append(getRemoteAddress());
		return sb.toString();
	}

	public class ConnectivityCheckHandler implements RequestProcessorListener {
		private final Logger innerLogger = Logger.getLogger(ConnectivityCheckHandler.class.getName());
		private boolean _ignoreFailures = false;
		/**
		 * Runs when the RequestProcessor from sendConnectivityCheck finishes, and sorts the result
		 * into success, role conflict or failure for the client listener.
		 */
		public void requestProcessorDone(RequestProcessor requestProcessor) {
			if (_connectivityCheckClientListener == null) {
				if (innerLogger.isLoggable(Level.SEVERE)) {
					innerLogger.severe("No listener defined to handle connectivity checks");
				}
				return;
			}

			StunResponse response = requestProcessor.getResponse();
			if (innerLogger.isLoggable(Level.FINE)) {
				innerLogger.fine("Request processor done for connectivity check. Response: " + response);
			}

			// XOR-MAPPED-ADDRESS is preferred over MAPPED-ADDRESS. If neither is present, success
			// is still reported with a null mapped address.
			if ((response != null) && response .getType() == MessageType.BINDING_RESPONSE) {
				// Search for XOR Mapped-Address attribute first, if we couldn't find try MAPPED-Address
				AddressAttribute mappedAddressAttribute = (AddressAttribute)response.getAttribute(AttributeType.XOR_MAPPED_ADDRESS);
				
				if (mappedAddressAttribute == null) {
					mappedAddressAttribute = (AddressAttribute)response.getAttribute(AttributeType.MAPPED_ADDRESS);
				}
				
				InetSocketAddress mappedAddress = null;
				
				if (mappedAddressAttribute != null) {
					mappedAddress = mappedAddressAttribute.getAddress();
				}

				_connectivityCheckClientListener.onConnectivityCheckSucceeded(IceConnection.this, mappedAddress);
			} else {
				if (_ignoreFailures == false) {
					if (response == null) {
						// No response at all is reported as failure with error code 0.
						_connectivityCheckClientListener.onConnectivityCheckFailed(IceConnection.this, (short)0);
					} else {
						ErrorCodeAttribute errorCodeAttribute = (ErrorCodeAttribute) response.getAttribute(AttributeType.ERROR_CODE);
						// An error response without an ERROR-CODE attribute is reported as failure
						// with code 0. For example, code 487 goes to
						// onConnectivityCheckRoleConflict and code 400 goes to
						// onConnectivityCheckFailed with 400.
						short errorCode = 0;
						if (errorCodeAttribute != null) {
							errorCode = errorCodeAttribute.getCode();
						} 

						if (errorCode == 487) {
							_connectivityCheckClientListener.onConnectivityCheckRoleConflict(IceConnection.this);
						} else {
							_connectivityCheckClientListener.onConnectivityCheckFailed(IceConnection.this, errorCode);
						}
					}
				}
			}
		}

		public void  ignoreFailures() {
			_ignoreFailures = true;
		}

	}

	/**
	 * The socket is created lazily, once per connection, under the monitor, so concurrent callers
	 * share one instance. close() closes it.
	 */
	public synchronized DatagramSocket getDatagramSocket() throws SocketException{
		if (_datagramSocket  == null) {
			_datagramSocket = new IceDatagramSocket(this);
		}
		return _datagramSocket;
		
	}
}
