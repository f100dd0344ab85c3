/*
 * Sends one STUN request and retransmits it on a timer until a response arrives, the retries run
 * out, or stop is called. sendAsynchronous hands this object to the connection as the response
 * handler and arms the timer. timer resends with growing delays. handleResponse or the final
 * timeout then clears the connection's entry and tells the listener.
 */
package com.ibm.stun.client;

import com.ibm.stun.messages.MessageClass;
import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.messages.StunResponse;
import com.ibm.stun.utils.BaseStunClientConnection;
import com.ibm.stun.utils.StunTimer;
import com.ibm.stun.utils.StunTimerTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestProcessor extends StunTimerTask implements ResponseHandler {
	private final static String CLASS_NAME = RequestProcessor.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);
	
	private BaseStunClientConnection _stunConnection;
	private StunRequest _request = null;
	private StunResponse _response = null;
	private boolean _running = false;
	private RequestProcessorListener _requestProcessorListener = null;
	private int _numRetries;
	private int _delay;
	private int _initialRto;

	
	private static final int DEFAULT_RTO = 100; //DEFAULT INITIAL RETRANSMISSION TIMEOUT IS 100ms
	private static final int DEFAULT_RC = 7;	//DEFAULT NUMBER OF TRANSMISSIONS
	private static final int DEFAULT_RM = 16;

	/**
	 * Read once from system properties at class load and shared by every processor; RTO is in
	 * milliseconds.
	 */
	private static int RTO = -1; //Retransmission TimeOut
	private static int RC = -1;  //Retransmission count
	private static int RM = -1;  //Retransmission multiple
	
	
	static {
		// Integer.getInteger falls back to the default when the property is missing or is not a
		// valid integer.
		RTO = Integer.getInteger("ice.rto", DEFAULT_RTO);
		RC = Integer.getInteger("ice.rc", DEFAULT_RC);
		RM = Integer.getInteger("ice.rm", DEFAULT_RM);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Retransmission TimeOut RTO = " + RTO);	
			logger.info("Number of Retransmission RC = " + RC);
			logger.info("RM = " + RM);
		}

	}
	
	
	public RequestProcessor(BaseStunClientConnection stunConnection, StunRequest request, RequestProcessorListener listener) {
		_stunConnection = stunConnection;
		_request = request;
		_requestProcessorListener = listener;
	}
	
	/**
	 * rto is the first retransmission delay in milliseconds; 0 selects the RTO setting, and stream
	 * connections ignore it.
	 */
	public synchronized void sendAsynchronous(int rto) {
		if (_running) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("Request processor already running. Can't send again");
			return;
		}
		
		if (_request == null) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("Can't send a null request.");
			return;
		}
		
		if (logger.isLoggable(Level.FINER))
			logger.finer("Sending request from sendAsynchronous: " + _request);
		_running = true;
		
		// Sends the first transmission and passes this as the ResponseHandler for the reply; the
		// timer only handles later retransmissions.
		_stunConnection.sendRequest(_request, this);
		
		
		// Stream transports get no retransmission: with one retry, the first timer run times out
		// after 39.5 s.
		if (_stunConnection.isStream()) {
			//If this is a TCP connection, we should set the delay to 39.5 seconds
			_delay = 39500;
			_numRetries = 1;
		} else {
			if (rto == 0) {
				_delay = RTO;
			} else {
				_delay = rto;
			}
			// UDP trace with the defaults: sends at 0, 100, 300, 700, 1500, 3100 and 6300 ms,
			// seven in all, then times out at 7900 ms.
			_numRetries = RC;
		}
		
		// Kept so that the last wait can be RM times the first delay rather than the doubled one.
		_initialRto = _delay;
		StunTimer.instance().schedule(this, _delay);
	}

	//Once a response is received or a retransmission expires, the timer is canceled and the listener is notified
	//so it can know that it can remove the handler.
	public synchronized void handleResponse(StunResponse response) {
		if (logger.isLoggable(Level.FINER))
			logger.finer("Request processpor received response: " + response);
		// A response with unknown attributes is not kept, so getResponse returns null and
		// isOkResponse returns false, but the request still ends.
		if (response.getUnknownAttributes() != null) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("Received a response with unknown attributes: " + response.getUnknownAttributes());
		} else {
			_response = response;
		}
		
		clearProcessor(true, true);
	}
	
	public synchronized void stop() {
		if (logger.isLoggable(Level.FINER))
			logger.finer("Request stopped. Clearing..." + _request);

		// Does not notify the listener, so a Refresher that stops its processor is not asked to
		// reschedule.
		clearProcessor(true, false);
	}
	
	public synchronized void stopRetransmissions() {
		// The next timer run then decrements to zero and times out without sending again.
		_numRetries = 1;
	}
	
	@Override
	public synchronized void timer() {
		// A timer that fires after a response or after stop does nothing.
		if (_running == false)
			return;
		
		// _numRetries counts the transmissions left, including the first one, so RC is the total
		// number sent.
		if (--_numRetries > 0 ) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("Sending request from timer: " + _request);
			_stunConnection.send(_request.toByteBuffer());
			
			if (_numRetries > 1) {
				_delay *= 2;
			} else {
				// Before the last wait the delay becomes the initial RTO times RM, for example 100
				// × 16 = 1600 ms, instead of doubling.
				_delay = _initialRto * RM;
			}
			
			StunTimer.instance().schedule(this, _delay);
		} else {
			if (logger.isLoggable(Level.FINER))
				logger.finer("Request timed out. Clearing..." + _request);
			// The timer has already fired, so there is nothing to cancel.
			clearProcessor(false, true);
			//Last request timed out
		}
	}
	
	
	private void clearProcessor(boolean cancelTimer, boolean notifyListener) {
		// Only a running processor cancels its timer and removes its request from the connection,
		// so repeated clears do this once.
		if (_running) {
			_running = false;
			
			if (cancelTimer)
				cancel();
			
			_stunConnection.clearRequestProcessor(_request);
		} 
		
		if (notifyListener && _requestProcessorListener != null )
			_requestProcessorListener.requestProcessorDone(this);
	
	}


	/**
	 * True only for a kept response whose class is success; error responses, dropped responses and
	 * no reply all give false.
	 */
	public boolean isOkResponse() {
		if (_response != null) {
			if (_response.getType().getMessageClass() == MessageClass.SUCCSESS_RESPONSE) {
				return true;
			}
		}
		return false;
	}
	
	public StunResponse getResponse() {
		return _response;
	}
	
	public StunRequest getRequest() {
		return _request;
	}
}
