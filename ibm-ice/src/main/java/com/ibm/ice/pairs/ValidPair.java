package com.ibm.ice.pairs;

import com.ibm.ice.candidates.LocalCandidate;
import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.connections.IceConnectivityCheckClientListener;
import com.ibm.ice.impl.MediaSessionImpl;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represent a valid pair.
 * 
 * This class implements the connectivity check client interface
 */
public class ValidPair implements TriggeredPair, IceConnectivityCheckClientListener {
	private static final Logger fLogger = Logger.getLogger(ValidPair.class.getName());

	/**
	 * The componentID of this pair
	 */
	private int _componentID;

	// The pair priority
	private long _pairPriority;

	// The pair foundation
	private long _pairFoundation;

	// The ICE connection with which the local candidate send connectivity check
	// to the remote candidate
	private IceConnection _iceConnection;

	/**
	 * When a pair is nominated, this flag is set to true.
	 */
	private boolean _isNominated = false;

	/**
	 * This is the priority that is calculate when sending a connectivity check.
	 */
	private int _priorityForConnectivityCheck;

	private ConnectivityCheckEngine _iceEngine = null;

	private LocalCandidate _localCandidate = null;

	/**
	 * This string contains all the attributes of this pair.
	 * 
	 * In order to save CPU of calculating this message, it is built once in
	 * the constructor.
	 */
	private String _myInfo = null;

	/**
	 * The media session that this pair belong to.
	 */
	private MediaSessionImpl _mediaSession = null;

	/**
	 * Creates a valid pair from the given attributes.
	 * 
	 * @param mediaSession
	 * @param componentID
	 * @param pairPriority
	 * @param pairFoundation
	 * @param connection
	 */
	public ValidPair(MediaSessionImpl mediaSession, int componentID, long pairPriority, long pairFoundation,
			IceConnection connection, ConnectivityCheckEngine connectivityEngine, int priorityForConnectivityCheck,
			LocalCandidate localCandidate) {
		this._mediaSession = mediaSession;
		this._componentID = componentID;
		this._pairPriority = pairPriority;
		this._pairFoundation = pairFoundation;
		this._iceConnection = connection;
		this._priorityForConnectivityCheck = priorityForConnectivityCheck;
		this._iceEngine = connectivityEngine;
		this._localCandidate = localCandidate;

		StringBuffer buf = new StringBuffer(200);
		buf.append("Hash = ");
		// hashCode() depends on _iceConnection, so the field assignments above must come first.
		// The hash is captured once here in _myInfo.
		buf.append(this.hashCode());
		buf.append(" MediaSession = ");
		buf.append(_mediaSession);
		buf.append(" ComponentID = ");
		buf.append(_componentID);
		buf.append(" PairPriority = ");
		buf.append(_pairPriority);
		buf.append(" PairFoundation = ");
		buf.append(_pairFoundation);
		buf.append(" IceConnection = ");
		buf.append(_iceConnection);
		buf.append(" priorityForNomination = ");
		buf.append(_priorityForConnectivityCheck);
		_myInfo = buf.toString();

		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("New Valid Pair Created. " + this.toString());
		}
	}

	/**
	 * @return the component ID of this pair
	 */
	public int getComponentId() {
		return _componentID;
	}

	public IceConnection getIceConnection() {
		return this._iceConnection;
	}

	/**
	 * Get pair foundation. Note: if the remote or local foundation are changed,
	 * this number will not change.
	 * 
	 * @return Pair foundation
	 */
	public long getPairFoundation() {
		return _pairFoundation;
	}

	public long getPriority() {
		return _pairPriority;
	}

	public String toString() {
		// The nomination flag changes after construction, so it is appended on every call instead
		// of being stored in _myInfo.
		return (_myInfo + " IsNominated = " + this._isNominated);
	}

	/**
	 * Mark the valid pair as nominated.
	 * 
	 * @param nominated
	 */
	public void setIsNominated(boolean nominated) {
		this._isNominated = nominated;
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("This pair is nominated = " + this.toString());
		}
	}

	/**
	 * Send data on the ICE connection of the pair.
	 */
	public void sendData(ByteBuffer data) {
		_iceConnection.send(data);
	}

	/**
	 * Overrides the equals() method for ValidPair class. Equality is achieved
	 * if ICE connection is equal.
	 * 
	 * If two connectivity checks used the same socket through the same
	 * connection, they will have the same connection.
	 */
	public boolean equals(Object o) {
		if (o != null && (o instanceof ValidPair)) {
			ValidPair other = (ValidPair) o;
			// Pairs are compared by connection reference only. Two valid pairs whose connection is
			// null are also equal.
			if (this.getIceConnection() == other.getIceConnection()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Equal pairs, those of one ICE connection, hash alike.
	 */
	public int hashCode() {
		// This matches equals(): the hash comes from the connection's identity, and a null
		// connection hashes to 0.
		return System.identityHashCode(getIceConnection());
	}

	/**
	 * This is the listener that is invoked when connectivity check response
	 * failed on the controling side. The failure is only logged.
	 */
	public void onConnectivityCheckFailed(IceConnection iceConnection, short errorCode) {
		// Failures here are only logged and not reported to the engine, unlike role conflicts.
		if (fLogger.isLoggable(Level.SEVERE)) {
			// Error code 0 means no response was received from the peer
			if (errorCode == 0) {
				fLogger.severe("Failed nominating a valid pair due to no response from peer. Pair: " + this.toString());
			} else {
				fLogger.severe("Failed nominating a valid pair due to error code: " + errorCode + " Pair: "
						+ this.toString());
			}
		}
	}

	/**
	 * This function is called when (on controlling side) role conflict error
	 * code is received after sending a connectivity check with the NOMINATED
	 * attribute.
	 */
	public void onConnectivityCheckRoleConflict(IceConnection iceConnection) {
		if (fLogger.isLoggable(Level.SEVERE)) {
			fLogger.severe("Failed nominating a valid pair due to a role conflict. Pair: " + this.toString());
		}
		// Only a role conflict tells the engine that nomination of this pair failed.
		_iceEngine.failedNominatePair(this);
	}

	/**
	 * This function is called (on controlling side) when success response
	 * connectivity is received after a connectivity check with the NOMINATED
	 * attribute is sent.
	 */
	public void onConnectivityCheckSucceeded(IceConnection iceConnection, InetSocketAddress mappedAddress) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Success response on NOMINATED request for " + this.toString());
		}
		_iceEngine.newNominatedValidPair(this);
	}

	/**
	 * On controlling side, a connectivity check package with the nominate
	 * attribute is sent here.
	 */
	public void sendConnectivityCheck() {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Sending connectivity check with NOMINATED attribute. ValidPair = " + this.toString());
		}
		// This is set before sending so the response to the nominating check is handled by this
		// valid pair's callbacks.
		_iceConnection.setConnectivityCheckClientListener(this);
		// useCandidate and controlling are always true here, because only the controlling side
		// nominates. It uses the same tie breaker as Pair.
		_iceConnection.sendConnectivityCheck(_mediaSession.getIceSession().getRemoteLocalAuthenticationInfo(),
				_mediaSession.getIceSession().getRemotePassword(), _priorityForConnectivityCheck, true, true,
				Pair.s_tieBreaker);
	}

	public boolean isNominated() {
		return _isNominated;
	}

	public LocalCandidate getLocalCandidate() {
		return _localCandidate;
	}

	/**
	 * A valid pair keeps no state, so calls through TriggeredPair have no effect.
	 */
	@Override
	public void setState(Pair.PairState state) {

	}
}
