/*
 * Holds the values of one received connectivity check request so the check can be handled later.
 * These are the connection, priority, use-candidate flag, both role flags and the tie breaker, the
 * same values Pair.onConnectivityCheckRequest passes on, without the user name. Each field is set
 * only in the constructor and is only read through getters.
 */
package com.ibm.ice.pairs;

import com.ibm.ice.connections.IceConnection;

/**
 * This class handle connectivity checks that are waiting.
 * 
 * @see ConnectivityCheckEngine#onConnectivityCheck
 */
public class WaitingConnectivityCheck {
	private IceConnection _iceConnection;
	private int _priority;
	private boolean _useCandidate;
	/**
	 * The two role flags are separate, so a request may carry both, either or neither.
	 */
	private boolean _isControlling;
	private boolean _isControlled;
	/**
	 * The sender's tie breaker, kept as the full 64-bit long.
	 */
	private long _tieBreaker;

	public WaitingConnectivityCheck(IceConnection iceConnection, int priority, boolean useCandidate,
			boolean isControlling, boolean isControlled, long tieBreaker) {
		this._iceConnection = iceConnection;
		this._priority = priority;
		this._useCandidate = useCandidate;
		this._isControlling = isControlling;
		this._isControlled = isControlled;
		this._tieBreaker = tieBreaker;
	}

	public IceConnection getIceConnection() {
		return _iceConnection;
	}

	public int getPriority() {
		return _priority;
	}

	public boolean getUseCandidate() {
		return _useCandidate;
	}

	public boolean getIsControlling() {
		return _isControlling;
	}

	public boolean getIsControlled() {
		return _isControlled;
	}

	public long getTieBreaker() {
		return _tieBreaker;
	}
}
