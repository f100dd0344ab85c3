package com.ibm.ice.impl;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.IceSession;
import com.ibm.ice.api.IceSessionListener;
import com.ibm.ice.api.MediaSession;
import com.ibm.ice.api.MediaSessionListener;
import com.ibm.ice.candidates.LocalCandidate;
import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.pairs.CheckListState;
import com.ibm.ice.pairs.WaitingConnectivityCheck;
import com.ibm.stun.utils.AuthenticationManager;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One ICE session: its local credentials, its media sessions, which are checked in turn, and the
 * overall state. Its credentials are registered with the passwords manager and the connections
 * engine.
 */
public class IceSessionImpl implements IceSession {
	public static enum IceSessionState {
		In_Progress, // Indicates that a session inside IceSession was not
		// ready yet.
		Succeeded, // Indicates that all media Sessions are ready to use.
		Failed, // Indicates that one of the media Sessions failed to finish.
		Closed// Indicates that the closeIceSession() method was called.
	}

	private String _version = "1.0.0.25";
	Logger fLogger = Logger.getLogger(IceSessionImpl.class.getName());
	/**
	 * The state leaves In_Progress once, for Succeeded or Failed, when every media session has
	 * reported ready. closeIceSession sets Closed from any state. Callbacks that arrive outside
	 * In_Progress are ignored.
	 */
	IceSessionState _state = IceSessionState.In_Progress;
	/**
	 * _localAuthenticationUserName the local user name of this ICE session.
	 */
	private String _localAuthenticationUserName = null;
	/**
	 * _localAuthenticationPassword the local password of this ICE session.
	 */
	private String _localAuthenticationPassword = null;
	/**
	 * _mediaSessions list of media sessions.
	 */
	private List<MediaSessionImpl> _mediaSessions = null;

	/**
	 * Counts the mediaSessionReady calls made while In_Progress; the state is settled when this
	 * equals the number of media sessions.
	 */
	private int _allMediaSessionsReadyToUse = 0;

	// Used for scheduling the work of all mediaSessions.
	private IceWorkScheduler _workScheduler = new IceWorkScheduler();
	private IceSessionListener _iceSessionListener = null;

	/**
	 * map which holds the host candidate addresses of all mediaSessions with
	 * the mediaSessions as their values.
	 */
	private ConcurrentHashMap<InetSocketAddress, MediaSessionImpl> _mediaSessionsByInetAddress = new ConcurrentHashMap<InetSocketAddress, MediaSessionImpl>(); // read unlocked by stray checks
	/**
	 * _createdMediaSessions number of mediaSessions created.
	 */
	private int _createdMediaSessions = 0;

	/**
	 * onWaitingConnections replaces this list, and getWaitingConnections removes entries from it
	 * one media session at a time.
	 */
	private List<WaitingConnectivityCheck> _waitingConnChecks = new Vector<WaitingConnectivityCheck>(
			3);

	private String _myId = null;

	private String _remotePassword;

	private String _remoteLocalAuthenticationInfo;

	private String _localRemoteAuthenticationInfo;

	/**
	 * Creates the ICE session and generates its local credentials.
	 */
	public IceSessionImpl(IceSessionListener listener) {
		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info("New IceSession created = " + toString()
					+ " version = " + _version);
		}
		// Initialize configuration.
		Configuration.getInstance();
		// Generate local user name.
		_localAuthenticationUserName = AuthenticationManager.instance()
				.generateUsername();
		// Generate local password.
		_localAuthenticationPassword = AuthenticationManager.instance()
				.generatePassword();
		_iceSessionListener = listener;
		// The password is registered before the remote credentials are known, so checks for this
		// local user can already be authenticated.
		ICEPasswordsManager.getInstance().set(_localAuthenticationUserName,
				null, _localAuthenticationPassword);
	}

	/**
	 * Stores the remote credentials, builds the combined user names and
	 * registers this session with the connections engine.
	 *
	 * @param remoteUsername
	 * @param remotePassword
	 */
	@Override
	public void setRemoteCredentials(String remoteUsername,
			String remotePassword) {
		// After close nothing is registered again, since close has already removed this session's
		// entries.
		if (_state == IceSessionState.Closed) {
			if (fLogger.isLoggable(Level.INFO)) {
				fLogger.info(toString() + " This IceSession was closed.");
			}
			return;
		}

		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info(toString() + " setRemoteCredentials. remoteUsername = "
					+ remoteUsername);
		}
		_remotePassword = remotePassword;

		StringBuffer buff = new StringBuffer();
		buff.append(remoteUsername);
		buff.append(":");
		buff.append(_localAuthenticationUserName);
		_remoteLocalAuthenticationInfo = buff.toString();
		ICEPasswordsManager.getInstance().set(_localAuthenticationUserName,
				remoteUsername, _localAuthenticationPassword);
		buff = new StringBuffer();
		buff.append(_localAuthenticationUserName);
		buff.append(":");
		buff.append(remoteUsername);
		_localRemoteAuthenticationInfo = buff.toString();
		// Registered last, once its key is complete. Checks that came for this key earlier are
		// handed over through onWaitingConnections.
		ConnectionsEngine.getInstance().setIceSession(this,
				_localRemoteAuthenticationInfo);
	}

	/**
	 * Creates a mediaSession, adds it to this session and initializes it.
	 *
	 * @param lstr
	 *            the media session listener.
	 * @param components
	 *            the components in the media session.
	 * @return the created mediaSession, or null if this session was closed.
	 */
	@Override
	public MediaSession createMediaSession(MediaSessionListener lstr,
			int[] components, int[] ports,
			InetSocketAddress turnServer, boolean enableLocalIPV6) {
		if (_state == IceSessionState.Closed) {
			if (fLogger.isLoggable(Level.INFO)) {
				fLogger.info(toString() + " This IceSession was closed.");
			}
			return null;
		}
		// The last argument is true only for the first media session created in this session.
		MediaSessionImpl session = new MediaSessionImpl(lstr,
				components, ports, turnServer, this,
				enableLocalIPV6, _mediaSessions == null);
		// The session is added before init, so it is already counted in the list when its creation
		// callback compares against the list size.
		addMediaSession(session);
		session.init();
		return session;
	}

	/**
	 * Creates a mediaSession with the given remote candidates, adds it to this
	 * session and initializes it.
	 *
	 * @param lstr
	 *            the media session listener.
	 * @param components
	 *            the components in the media session.
	 * @param remoteCandidates
	 *            the remote candidates for the components.
	 * @return the created mediaSession, or null if this session was closed.
	 */
	@Override
	public MediaSession createMediaSession(MediaSessionListener lstr,
			int[] components, int[] ports,
			InetSocketAddress turnServer,
			List<ICandidate> remoteCandidates,
			boolean remoteSupportsIce, boolean enableLocalIPV6) {
		if (_state == IceSessionState.Closed) {
			if (fLogger.isLoggable(Level.INFO)) {
				fLogger.info(toString() + " This IceSession was closed.");
			}
			return null;
		}
		MediaSessionImpl session = new MediaSessionImpl(lstr,
				components, ports, turnServer,
				remoteCandidates, remoteSupportsIce, this,
				enableLocalIPV6, _mediaSessions == null);
		addMediaSession(session);
		session.init();
		return session;
	}

	/**
	 * The function adds new created session to the sessions list.
	 *
	 * @param session
	 *            the created session.
	 */
	private void addMediaSession(MediaSessionImpl session) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine(toString()
					+ " Adding new session to the sessions list = " + session);
		}
		// The list stays null until the first media session; the first-session flag and
		// closeIceSession rely on that.
		if (_mediaSessions == null) {
			_mediaSessions = new Vector<MediaSessionImpl>();
		}
		_mediaSessions.add(session);
	}

	/**
	 * @return the Local Password
	 */
	@Override
	public String getLocalPassword() {
		if (_state == IceSessionState.Closed) {
			if (fLogger.isLoggable(Level.INFO)) {
				fLogger.info(toString() + " This IceSession was closed.");
			}
			return null;
		}
		return _localAuthenticationPassword;
	}

	/**
	 * @return the Local UserName
	 */
	@Override
	public String getLocalUserName() {
		if (_state == IceSessionState.Closed) {
			if (fLogger.isLoggable(Level.INFO)) {
				fLogger.info(toString() + " This IceSession was closed.");
			}
			return null;
		}
		return _localAuthenticationUserName;
	}

	/**
	 * Restarting an ICE session is not supported; this does nothing.
	 */
	@Override
	public synchronized void restartIceSession(MediaSession mediaSession) {
	}

	/**
	 * The function receives foundation that passed the verification phase. This
	 * foundation might belong also to other mediaSessions. Therefore it
	 * unfreeze all the candidate pairs with this foundation in others
	 * mediaSessions..
	 *
	 * @param foundation
	 * @param mediaSession
	 */
	public synchronized void unfreezeFoundation(MediaSessionImpl mediaSession,
			long foundation) {
		// Once completed or closed, unfreezing is ignored.
		if (_state != IceSessionState.In_Progress) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine(toString()
						+ " This ICE session was already completed. "
						+ toString());
			}
			return;
		}
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine(toString() + " Unfreeze foundation = " + foundation
					+ " source mediaSession = " + mediaSession);
		}
		// Only the other media sessions unfreeze here; the one passed in is skipped.
		for (MediaSessionImpl mSession : _mediaSessions) {
			if (mSession != mediaSession) {
				mSession.unfreezeFoundation(foundation);
			}
		}
	}

	/**
	 * The function receives callback from a mediaSession that it was created.
	 * When all of the mediaSession were created the iceSessionCreated method is
	 * invoked.
	 *
	 * @param session
	 */
	public synchronized void mediaSessionCreated(MediaSessionImpl session) {
		if (_state != IceSessionState.In_Progress) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine(toString()
						+ " This ICE session was already completed. "
						+ toString());
			}
			return;
		}
		_createdMediaSessions++;
		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info(toString() + " mediaSessionCreated = " + session);
		}
		// Only host candidate addresses are mapped; a stray check is routed by the local address
		// it arrived on.
		for (LocalCandidate lcandidate : session.getLocalCandidateList()) {
			if (lcandidate.getCandidateType() == CandidateType.host) {
				if (fLogger.isLoggable(Level.FINE)) {
					StringBuffer buff = new StringBuffer();
					buff.append("InetSocketAddress");
					buff.append(lcandidate.getAddress());
					buff.append(" Media Session");
					buff.append(session);
					fLogger.fine(buff.toString());
				}
				_mediaSessionsByInetAddress.put(lcandidate.getAddress(),
						session);
			}
		}
		// The listener is told once the count of created media sessions reaches the number added.
		if (_createdMediaSessions == _mediaSessions.size()) {
			_iceSessionListener.iceSessionCreated(_mediaSessions, this);
		}
	}

	/**
	 * Invoked by the user. Starts the ICE checking for the first media
	 * session.
	 */
	@Override
	public void startIceProcess() {
		if (_state == IceSessionState.Closed) {
			if (fLogger.isLoggable(Level.INFO)) {
				fLogger.info(toString() + " This IceSession was closed.");
			}
			return;
		}
		// At least one media session is required. Only the first starts here; the others start
		// from mediaSessionReady while they are still Frozen.
		MediaSessionImpl session = _mediaSessions.get(0);
		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info(toString()
					+ " Start IceChecking for first mediaSession = " + session);
		}
		session.startIceProcess();
	}

	/**
	 * Callback from a mediaSession when it finished its job. When all of the
	 * mediaSessions finished, the state becomes Succeeded if all of them
	 * completed and Failed otherwise. Until then, frozen mediaSessions are
	 * started.
	 *
	 * @param session
	 */
	public synchronized void mediaSessionReady(MediaSessionImpl session,
			boolean created) {
		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info(toString() + " mediaSessionReady = " + session
					+ " Created = " + created);
		}
		if (_state != IceSessionState.In_Progress) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine(toString()
						+ " This ICE session was already completed. "
						+ toString());
			}
			return;
		}
		_allMediaSessionsReadyToUse++;
		if (_allMediaSessionsReadyToUse == _mediaSessions.size()) {
			for (MediaSessionImpl mediaSession : _mediaSessions) {
				// Any media session not Completed makes the whole session Failed. For example,
				// with three sessions where two Completed, the result is Failed.
				if (mediaSession.getIceEngine().getState() != CheckListState.Completed) {
					_state = IceSessionState.Failed;
					break;
				}
			}
			if (_state != IceSessionState.Failed) {
				_state = IceSessionState.Succeeded;
			}
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine(toString()
						+ " All sessions were finished ICE Checking mechanism. IceSession state = "
						+ _state);
			}
		} else {
			for (MediaSessionImpl mediaSession : _mediaSessions) {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine(toString()
							+ " Found MediaSession in state = "
							+ mediaSession.toString() + " "
							+ mediaSession.getIceEngine().getState());
				}

				// Until all have reported, each ready report starts every media session that is
				// still Frozen.
				if (mediaSession.getIceEngine().getState() == CheckListState.Frozen) {
					mediaSession.startIceProcess();
				}
			}
		}
	}

	/**
	 * The function receives the waiting connections and save them locally.
	 *
	 * @param waitingConnectivityChecks
	 *            the list of waiting connectivityChecks
	 */
	public void onWaitingConnections(
			List<WaitingConnectivityCheck> waitingConnectivityChecks) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine(toString() + " Waiting connections received.");
		}
		// This replaces any earlier list; getWaitingConnections then hands the entries out per
		// media session.
		_waitingConnChecks = waitingConnectivityChecks;
	}

	/**
	 * Passes a stray connectivity check to the mediaSession which owns the
	 * local address of the connection.
	 *
	 * @param iceConnection
	 *            the local address to which the check had arrived to.
	 */
	public void onStrayConnectivityCheck(IceConnection iceConnection,
			int priority, boolean useCandidate, boolean isControlling,
			boolean isControlled, long tieBreaker) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine(toString() + "IceConnection = " + iceConnection);
		}
		// This runs outside the session lock, on the engine's check path, so the map is a
		// concurrent one.
		MediaSessionImpl mediaSession = _mediaSessionsByInetAddress
				.get(iceConnection.getLocalAddress());
		if (mediaSession == null) {
			if (fLogger.isLoggable(Level.SEVERE)) {
				fLogger.severe(toString()
						+ " Failed to find mediaSession for address = "
						+ iceConnection.getLocalAddress());
			}
			return;
		}
		mediaSession.onStrayConnectivityCheck(iceConnection, priority,
				useCandidate, isControlling, isControlled, tieBreaker);
	}

	/**
	 * The function searches for the waiting connectivity checks for the given
	 * media session and removes them from the waiting list.
	 *
	 * @param impl
	 *            the given session
	 * @return the list of matching waiting connectivity checks, or null if
	 *         there are none.
	 */
	public List<WaitingConnectivityCheck> getWaitingConnections(
			MediaSessionImpl impl) {
		List<WaitingConnectivityCheck> waitings = null;
		Iterator<WaitingConnectivityCheck> iter = _waitingConnChecks.iterator();
		while (iter.hasNext()) {
			WaitingConnectivityCheck connection = iter.next();
			// Checks whose local address maps to no media session stay in the list. With no match
			// the result is null, not an empty list.
			MediaSessionImpl mSession = _mediaSessionsByInetAddress
					.get(connection.getIceConnection().getLocalAddress());
			if (mSession == impl) {
				if (waitings == null) {
					waitings = new Vector<WaitingConnectivityCheck>();
				}
				waitings.add(connection);
				iter.remove();
			}
		}
		return waitings;
	}

	@Override
	public String toString() {
		// Computed once, from the hash code, and used to tag log lines.
		if (_myId == null) {
			_myId = Integer.toString(hashCode());
		}
		return _myId;
	}

	/**
	 * @return the work Scheduler
	 */
	public IceWorkScheduler getWorkScheduler() {
		return _workScheduler;
	}

	/**
	 * Return list of all media session.
	 *
	 * @return the media sessions.
	 */
	public List<? extends MediaSession> getAllMediaSessions() {
		return _mediaSessions;
	}

	/**
	 * Closes this session and all of its media sessions.
	 */
	public void closeIceSession() {

		if (_state == IceSessionState.Closed) {
			if (fLogger.isLoggable(Level.INFO)) {
				fLogger.info(toString() + " This IceSession was alredy closed.");
			}
			return;
		}
		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info("Close IceSession = " + this);
		}
		// Set first, so callbacks that arrive while closing see Closed and return.
		_state = IceSessionState.Closed;
		_workScheduler.stopWorkScheduler();
		// The list is null when the session closes before its first media session.
		if (_mediaSessions != null) { // none when it closes before its first media session
		for (MediaSessionImpl mSession : _mediaSessions) {
			mSession.close();
		}
		}
		// This key is null if remote credentials were never set; removing null from the HashMap
		// then finds nothing.
		ConnectionsEngine.getInstance().removeIceSession(
				_localRemoteAuthenticationInfo);
		// The password is removed by the local user name, set in the constructor, so this works
		// even without remote credentials.
		ICEPasswordsManager.getInstance().removeIceSession(
				_localAuthenticationUserName, _localRemoteAuthenticationInfo);
		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info("IceSession closed = " + this);
		}
	}

	/**
	 * @return state
	 */
	public IceSessionState getState() {
		return _state;
	}

	/**
	 * @return _remotePassword
	 */
	public String getRemotePassword() {
		return _remotePassword;
	}

	/**
	 * @return _remoteLocalAuthenticationInfo
	 */
	public String getRemoteLocalAuthenticationInfo() {
		return _remoteLocalAuthenticationInfo;
	}
}
