package com.ibm.ice.pairs;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.candidates.Candidate;
import com.ibm.ice.candidates.LocalCandidate;
import com.ibm.ice.candidates.LocalRelayedCandidate;
import com.ibm.ice.candidates.PriorityCalculator;
import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.connections.IceConnectionDataListener;
import com.ibm.ice.connections.IceConnectivityCheckClientListener;
import com.ibm.ice.connections.IceConnectivityCheckServerListener;
import com.ibm.ice.connections.IceDirectConnection;
import com.ibm.ice.connections.IceRelayedConnection;
import com.ibm.ice.impl.MediaSessionImpl;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represent a pair as in ICE.
 * 
 * This class implements the connectivity check server interface and connectivity
 * check client interface
 */
public class Pair implements TriggeredPair, IceConnectivityCheckServerListener, IceConnectivityCheckClientListener,
		IceConnectionDataListener {
	private static final Logger fLogger = Logger.getLogger(Pair.class.getName());

	/**
	 * The static tieBreaker. Use this id to know when comparing two tie
	 * breakers.
	 */
	public final static long s_tieBreaker = System.currentTimeMillis();

	/**
	 * The local candidate of this pair.
	 */
	private LocalCandidate _localCandidate;

	/**
	 * The remote candidate of this pair
	 */
	private Candidate _remoteCandidate;

	// The state of the pair
	public enum PairState {
		waiting, in_progress, succeeded, failed, frozen
	}

	private PairState _state = PairState.frozen;

	// The pair priority
	private long _pairPriority = 0;

	// The pair foundation
	private long _pairFoundation = 0;

	// The ICE connection with which the local candidate send connectivity check
	// to the remote candidate
	IceConnection _iceConnection = null;

	MediaSessionImpl _session = null;
	private ConnectivityCheckEngine _iceEngine = null;

	/**
	 * After a pair is nominated, we create a valid pair and we keep it in the
	 * valid list
	 */
	ValidPair _validPair = null;
	/**
	 * This flag is set when the pair is triggered and waiting for a pair.
	 * 
	 * When the connectivity check response arrive, this flag is checked. If set
	 * to true, when the response arrive we send a nominated connectivity check.
	 */
	private boolean _nominateWhenResponseArrive = false;

	/**
	 * This is the priority that is calculate when sending a connectivity check.
	 */
	private int _priorityForConnectivityCheck;

	/**
	 * Creates a Pair from the given components: local and remote candidates, and
	 * initializes the pair priority and foundation.
	 * 
	 * @param session
	 * @param local
	 * @param remote
	 * @param isControlling
	 * @param iceEngine
	 * @param connection
	 */
	public Pair(MediaSessionImpl session, LocalCandidate local, Candidate remote, boolean isControlling,
			ConnectivityCheckEngine iceEngine, IceConnection connection) {
		// A server-reflexive local candidate is swapped for its base, so the foundation, both
		// priorities, the component ID and the connection all come from the base candidate.
		this._localCandidate = (local.getCandidateType() == CandidateType.srflx) ? local.getBase() : local;
		_iceEngine = iceEngine;
		// The session must be set before calculatePairPriority() runs, because that method reads
		// the controlling role from _session. The isControlling argument is not what decides the
		// role.
		_session = session;
		_remoteCandidate = remote;

		// This must run after _localCandidate is assigned, so that a srflx candidate contributes
		// its base's foundation.
		_pairFoundation = calculatePairFoundation(_localCandidate, _remoteCandidate);
		calculatePairPriority();

		// Checks advertise the priority this local address would have as a peer-reflexive
		// candidate. It is fixed at construction and later handed on to the valid pair.
		_priorityForConnectivityCheck = PriorityCalculator.getInstance().calculatePriority(CandidateType.prflx,
				_localCandidate.getObtainedAddress(), session.getNetworkInterfaces(), getComponentId());

		// There is a candidate pair for which the foundations match. In such
		// cases, there will be an existing checklist for that pair.

		if (connection != null) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Using existing connection. Connection = " + connection + " Pair = " + this.toString());
			}
			// The field must be set before setListenersOnConnection(). Otherwise
			// getIceConnection() would find it null and build a new connection instead of reusing
			// this one.
			_iceConnection = connection;
			setListenersOnConnection(_iceConnection);
		}

		if (fLogger.isLoggable(Level.FINE)) {

			StringBuffer buff = new StringBuffer();
			buff.append(this.toString());
			buff.append("\n PairPriority = ");
			buff.append(_pairPriority);
			buff.append(" PairFoundation = ");
			buff.append(_pairFoundation);
			buff.append("\n LocalCandidate = ");
			buff.append(_localCandidate.toString());
			buff.append("\n RemoteCandidate = ");
			buff.append(_remoteCandidate.toString());

			fLogger.fine("New pair created. " + buff.toString());
		}

	}

	/**
	 * The function calculates candidate pair foundation out of local and remote
	 * candidates.
	 * 
	 * The return high 32 bits local candidate foundation and lower 32 bits are
	 * remote candidate foundation.
	 * 
	 * @param localCandidate
	 * @param remoteCandidate
	 * @return The calculated candidate pair foundation
	 */
	public static long calculatePairFoundation(Candidate localCandidate, Candidate remoteCandidate) {
		// Local foundation goes in the high 32 bits and remote in the low 32. For example, local 5
		// and remote 7 give 5 * 2^32 + 7.
		long pairFoundation = localCandidate.getFoundation();
		pairFoundation <<= 32;
		pairFoundation |= remoteCandidate.getFoundation();
		return pairFoundation;
	}

	/**
	 * The function calculates pair priority.
	 */
	public void calculatePairPriority() {
		_pairPriority = calculatePairPriority(_localCandidate, _remoteCandidate, _session.isControlling());
	}

	/**
	 * The function calculates the pair priority priority.
	 * 
	 * @param localCandidate
	 * @param remoteCandidate
	 * @param isControlling
	 * @return The calculated pair priority
	 */
	public static long calculatePairPriority(Candidate localCandidate, Candidate remoteCandidate, boolean isControlling) {
		long g_priority;
		long d_priority;

		// G is the controlling side's candidate priority and D is the controlled side's, so both
		// agents compute the same value for the same pair.
		if (isControlling) {
			g_priority = localCandidate.getPriority();
			d_priority = remoteCandidate.getPriority();
		} else {
			g_priority = remoteCandidate.getPriority();
			d_priority = localCandidate.getPriority();
		}

		long priority;

		// The result is 2^32 * min(G,D) + 2 * max(G,D), plus 1 when G > D. For G=100 and D=200 it
		// is (100 << 32) + 400. For G=200 and D=100 it is (100 << 32) + 401, so the two orderings
		// never tie.
		if (g_priority < d_priority) {
			priority = g_priority << 32;
			priority += 2 * d_priority;
		} else {
			priority = d_priority << 32;
			priority += 2 * g_priority;
			priority += g_priority > d_priority ? 1 : 0;
		}
		return priority;
	}

	/**
	 * Send data on the ICE connection of the pair.
	 */
	public void sendData(byte[] data) {
		// This creates and wires the connection on first use if none exists yet.
		getIceConnection().send(data);
	}

	public String toString() {

		StringBuffer buff = new StringBuffer(200);
		buff.append("Pair: ");
		buff.append(hashCode());
		buff.append(" mediaSession: ");
		buff.append(_session);
		buff.append(" State: ");
		buff.append(_state);
		return buff.toString();
	}

	/**
	 * Overrides the equals() method for Pair class. Equality is achieved if
	 * local candidate and remote candidate are equal.
	 */
	public boolean equals(Object o) {
		if (o != null && (o instanceof Pair)) {
			Pair other = (Pair) o;
			// Candidates are compared by reference, not with equals(), so only pairs built from
			// the same candidate objects match.
			if (getLocalCandidate() == other.getLocalCandidate() && getRemoteCandidate() == other.getRemoteCandidate()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public long getPriority() {
		return _pairPriority;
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

	/**
	 * @return Local candidate of this pair (including mapped port, if any)
	 */
	public LocalCandidate getLocalCandidate() {
		return _localCandidate;
	}

	/**
	 * @return Remote candidate of this pair.
	 */
	public Candidate getRemoteCandidate() {
		return _remoteCandidate;
	}

	@Override
	public void setState(PairState state) {
		this._state = state;
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Set new state for: " + this);
		}
	}

	public PairState getState() {
		return _state;
	}

	/**
	 * @return The ICE connection with which we will send connectivity check.
	 */
	public IceConnection getIceConnection() {
		// The connection is created lazily and then kept. A relay local candidate sends through
		// its TURN connection; any other type sends from its server connection to the remote
		// address.
		if (this._iceConnection == null) {
			if (_localCandidate.getCandidateType() == CandidateType.relay) {
				this._iceConnection = new IceRelayedConnection(_remoteCandidate.getAddress(),
						((LocalRelayedCandidate) _localCandidate).getTurnConnection());
			} else {
				this._iceConnection = new IceDirectConnection(_remoteCandidate.getAddress(), _localCandidate
						.getServerConnection());
			}

			// Register right after creation so requests, responses and data on the new connection
			// reach this pair.
			setListenersOnConnection(_iceConnection);
		}

		return _iceConnection;
	}

	/**
	 * Listeners are set on getIceConnection(), not on the argument. Callers assign _iceConnection
	 * first so the two are the same object.
	 */
	public void setListenersOnConnection(IceConnection iceConnection) {
		// Register the pair as listener for connectivity check requests from this ICE connection
		getIceConnection().setConnectivityCheckServerListener(this);

		// Register the pair as listener for responses to its own connectivity checks
		getIceConnection().setConnectivityCheckClientListener(this);

		// Register the pair as listener for data from this ICE connection
		getIceConnection().setDataListener(this);
	}

	/**
	 * This is used to send connectivity check request.
	 * 
	 */
	@Override
	public void sendConnectivityCheck() {
		// If the connection is inactive, the pair fails at once and its foundation is released to
		// the engine with the failed state. No check is sent in that case.
		if (!getIceConnection().isConnectionActive()) {
			if (fLogger.isLoggable(Level.INFO)) {
				fLogger.info("Failed to send Connectivity Check. Connection is not active = " + getIceConnection()
						+ this);
			}
			_state = PairState.failed;
			_iceEngine.unfreezeFoundation(getPairFoundation(), _state);
			return;
		}

		// The state is written directly, so setState() logging is skipped. It is set before
		// sending so the pair is in progress when the response arrives.
		_state = PairState.in_progress;
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Sending Connectivity Check. Connection = " + getIceConnection() + this);
		}

		// Ordinary checks are never nominating (useCandidate false). The role comes from the
		// session at send time, and every pair uses the same tie breaker.
		getIceConnection().sendConnectivityCheck(_session.getIceSession().getRemoteLocalAuthenticationInfo(),
				_session.getIceSession().getRemotePassword(), _priorityForConnectivityCheck, false,
				_session.isControlling(), s_tieBreaker);
	}

	/**
	 * This is the event that is invoked whenever data is received from this
	 * pair.
	 */
	public void onData(ByteBuffer data) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Data received for componentID = " + getComponentId());
		}
		
		_session.dataReceived(getComponentId(), data);
	}

	/** {@inheritDoc} */
	public void onConnectivityCheckRequest(IceConnection iceConnection, int priority, boolean useCandidate,
			boolean isControlling, boolean isControlled, long tieBreaker, String userName) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Connectivity Check Received on connection = " + iceConnection + " useCandidate = "
					+ useCandidate);
		}
		_iceEngine.onConnectivityCheck(this, priority, useCandidate, isControlling, isControlled, tieBreaker);
	}

	/** {@inheritDoc} */
	public void onConnectivityCheckRoleConflict(IceConnection iceConnection) {
		_iceEngine.onConnectivityCheckRoleConflict(this);
	}

	/**
	 * This is the listener that is invoked when a connectivity check succeeded.
	 * 
	 * Peer reflexive candidates are discovered here.
	 * 
	 * This function is also called to mark valid pairs on the controlled side.
	 * 
	 * The function is called either when connectivity check response arrive, or
	 * when a connectivity check request with a nominate flag arrive.
	 */
	public void onConnectivityCheckSucceeded(IceConnection iceConnection, InetSocketAddress mappedAddress) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Received success connectivity check. Connection = " + iceConnection + " Mapped Address = "
					+ mappedAddress + this);
		}

		_iceEngine.onConnectivityCheckSucceeded(this, mappedAddress);
	}

	/**
	 * This is the listener that is invoked when connectivity check failed. The
	 * failure is reported to the connectivity check engine.
	 * 
	 */
	public synchronized void onConnectivityCheckFailed(IceConnection iceConnection, short errorCode) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Failed Connectivity Check. Error = " + errorCode + " Pair = " + this.toString());
		}
		_iceEngine.onConnectivityCheckFailed(this);
	}

	/**
	 * @return the component ID of this pair
	 */
	public int getComponentId() {
		return _localCandidate.getComponentId();
	}

	public void sendConnectivityCheckResponse() {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("sendConnectivityCheckResponse on connection = " + _iceConnection);
		}
		// This reads _iceConnection directly and does not create it, so a connection must already
		// exist.
		_iceConnection.sendConnectivityCheckResponse();
	}

	public void cancelConnectivityCheck() {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("cancelConnectivityCheck on connection = " + _iceConnection);
		}
		// Like the response path, this needs _iceConnection to already exist.
		_iceConnection.cancelConnectivityCheck();
	}

	public ValidPair getValidPair() {
		return _validPair;
	}

	public void setNominatedWhenResponseArrive(boolean nominatedWhenResponseArrive) {
		_nominateWhenResponseArrive = nominatedWhenResponseArrive;
	}

	public ValidPair createValidPair() {
		// This is idempotent: later calls return the first valid pair. It shares this pair's
		// connection, so the valid pair's equality follows the connection. The connection is null
		// if none was created yet.
		if (_validPair == null)
			_validPair = new ValidPair(_session, getComponentId(), _pairPriority, _pairFoundation, _iceConnection,
					_iceEngine, _priorityForConnectivityCheck, _localCandidate);
		return _validPair;
	}

	public boolean isNominateWhenResponseArrive() {
		return _nominateWhenResponseArrive;
	}

	public int getPriorityForConnectivityCheck() {
		return _priorityForConnectivityCheck;
	}

	/**
	 * After a pair is nominated, we create a valid pair and we keep it in the
	 * valid list
	 */
	public void setValidPair(ValidPair validPair) {
		this._validPair = validPair;
	}

}
