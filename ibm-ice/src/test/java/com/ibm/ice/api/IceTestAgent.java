/*
 * Stands in for the application of one IceSession: it is both session and media-session listener,
 * and each callback counts down a latch, stores what it was given or queues received data. offer
 * and answer create a media session and block until iceSessionCreated reports the expected number
 * of sessions; tests then read _sessions and _selected, set while the latches count down.
 * remoteCandidates turns one session's local candidates into remote candidates for the other
 * agent, and await and nextData bound every wait by TIMEOUT.
 */
package com.ibm.ice.api;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * One ICE agent of a test: an IceSession and the callbacks it gets.
 */
class IceTestAgent implements IceSessionListener, MediaSessionListener {
	/**
	 * Seconds; every latch wait and data poll uses it.
	 */
	static final long TIMEOUT = 60;

	/**
	 * Created in a field initializer with this agent as the session listener.
	 */
	final IceSession _iceSession = IceFactory.getInstance().createIceSession(this);
	/**
	 * iceSessionCreated ignores reports with another number of sessions, so with 2 a report of one
	 * session does not release _created.
	 */
	private int _expectedSessions;
	final CountDownLatch _created = new CountDownLatch(1);
	/**
	 * One count per expected media session, each released by mediaSessionReadyToUse.
	 */
	final CountDownLatch _ready;
	final CountDownLatch _failed = new CountDownLatch(1);
	final BlockingQueue<String> _data = new LinkedBlockingQueue<String>();
	List<? extends MediaSession> _sessions;
	Map<Integer, ? extends ICandidate> _selected;

	IceTestAgent(int mediaSessions) {
		_expectedSessions = mediaSessions;
		_ready = new CountDownLatch(mediaSessions);
	}

	/** creates a controlling media session and waits for its candidates */
	MediaSession offer(int[] components, int[] ports, InetSocketAddress turnServer) throws InterruptedException {
		MediaSession session = _iceSession.createMediaSession(this, components, ports, turnServer, false);
		await(_created);
		return session;
	}

	/** creates a controlled media session for the offer and waits for its candidates */
	MediaSession answer(IceTestAgent offerer, MediaSession offer, InetSocketAddress turnServer, CandidateType type)
			throws InterruptedException {
		_iceSession.setRemoteCredentials(offerer._iceSession.getLocalUserName(), offerer._iceSession.getLocalPassword());
		// The answer always asks for components 1 and 2 and takes the offer's candidates at
		// creation.
		MediaSession session = _iceSession.createMediaSession(this, new int[] { 1, 2 }, null, turnServer,
				remoteCandidates(offer, type), true, false);
		await(_created);
		return session;
	}

	/**
	 * Copies each local candidate as a UDP remote candidate, keeping address, component, priority,
	 * foundation and type; a null type keeps all.
	 */
	static List<ICandidate> remoteCandidates(MediaSession session, CandidateType type) {
		List<ICandidate> candidates = new ArrayList<ICandidate>();
		for (ICandidate c : session.getLocalCandidateList()) {
			if (type == null || c.getCandidateType() == type) {
				candidates.add(IceFactory.getInstance().createRemoteCandidate(c.getAddress(), ProtocolType.UDP,
						c.getComponentId(), c.getPriority(), c.getFoundation(), c.getCandidateType()));
			}
		}
		return candidates;
	}

	static void await(CountDownLatch latch) throws InterruptedException {
		// Fails with "timed out" after TIMEOUT instead of waiting for the test's own timeout.
		assertTrue("timed out", latch.await(TIMEOUT, TimeUnit.SECONDS));
	}

	String nextData() throws InterruptedException {
		// Returns null on timeout, so the caller's assertEquals fails rather than hanging.
		return _data.poll(TIMEOUT, TimeUnit.SECONDS);
	}

	/**
	 * Synchronized so one report and its write to _sessions cannot interleave with another.
	 */
	public synchronized void iceSessionCreated(List<? extends MediaSession> sessions, IceSession is) {
		if (sessions.size() == _expectedSessions) {
			_sessions = sessions;
			_created.countDown();
		}
	}

	public void mediaSessionReadyToUse(MediaSession ms, Map<Integer, ? extends ICandidate> candidates) {
		_selected = candidates;
		_ready.countDown();
	}

	public void mediaSessionNegotiationFailed(MediaSession ms) {
		_failed.countDown();
	}

	public void dataReceived(MediaSession ms, int componentID, ByteBuffer data) {
		// Drains the buffer and queues "componentID:text", the form assertDataFlows expects.
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		_data.add(componentID + ":" + new String(bytes));
	}

	public void selectedLocaCandidatesChanged(MediaSession ms, Map<Integer, ? extends ICandidate> candidates) {
	}
}
