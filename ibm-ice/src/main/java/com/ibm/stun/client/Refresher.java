/*
 * Repeats a STUN request at a fixed interval. Each timer run sends a fresh request from the
 * subclass's createRequest, and the next run is scheduled only when that request's processor
 * reports done, so runs never overlap; stop ends the cycle.
 */
package com.ibm.stun.client;

import com.ibm.stun.messages.StunRequest;
import com.ibm.stun.utils.BaseStunClientConnection;
import com.ibm.stun.utils.StunTimer;
import com.ibm.stun.utils.StunTimerTask;

public abstract class Refresher extends StunTimerTask implements RequestProcessorListener {
	
	private RequestProcessor _requestProcessor = null;
	private BaseStunClientConnection _stunConnection = null;
	private int _interval;
	private boolean _stopped = false;
	
	
	public Refresher(BaseStunClientConnection stunConnection, int interval) {
		_stunConnection = stunConnection;
		_interval = interval;
		// interval is in seconds, while the timer takes milliseconds.
		StunTimer.instance().schedule(this, _interval * 1000);
	}
	
	public abstract StunRequest createRequest();
	
	@Override
	public void timer() {
		_requestProcessor = new RequestProcessor(_stunConnection, createRequest(), this);
		_requestProcessor.sendAsynchronous(0);
	}
	
	public void requestProcessorDone(RequestProcessor requestProcessor) {
		_requestProcessor = null;
		// Without this check, a request that finishes after stop would restart the cycle.
		if (!_stopped)
			StunTimer.instance().schedule(this, _interval * 1000);
	}
	

	
	public void stop() {
		cancel();
		_stopped = true;
		if (_requestProcessor != null)
			_requestProcessor.stop();
	}

}
