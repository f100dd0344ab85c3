/*
 * Tests run two ICE agents in one process through candidate gathering, offer and answer,
 * connectivity checks and data exchange, and check what is freed on close. Each agent is an
 * IceTestAgent whose latches and queue turn callbacks into waits the test thread can block on. The
 * negotiate helper keeps the order the sessions need: create the offer, create the answer with the
 * offer's candidates and credentials, give the offerer the answer's credentials and candidates,
 * start both, then wait until both are ready. Some tests start an in-process TURN server through
 * TurnServerFixture, and others send hand-built STUN binding requests from a plain DatagramSocket
 * to the agent's host candidate.
 */
package com.ibm.ice.api;

import com.ibm.ice.candidates.InterfacesHolder;
import com.ibm.ice.impl.ICEPasswordsManager;
import com.ibm.stun.attributes.ErrorCodeAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.attributes.UserNameAttribute;
import com.ibm.stun.messages.BindingRequest;
import com.ibm.stun.messages.MessageType;
import com.ibm.stun.messages.StunMessage;
import com.ibm.stun.utils.Usage;
import com.ibm.turn.server.TurnServerFixture;
import com.ibm.turn.server.allocations.AllocationManager;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Two ICE agents in one process, inside the test namespace (tools/netns).
 */
public class IceSessionTest {
	/**
	 * Each media session gets components 1 and 2, and the data and type checks loop over these
	 * ids.
	 */
	private static final int[] COMPONENTS = { 1, 2 };

	/**
	 * The first interface InterfacesHolder lists; host candidates are compared with it, and peer
	 * sockets bind to it so their checks reach the agent.
	 */
	private static InetAddress testAddress() {
		return new InterfacesHolder().getInterfaces().get(0);
	}

	/**
	 * Sorting the types of one component means comparisons with a list such as host, relay do not
	 * depend on the order in which candidates were gathered.
	 */
	private static List<CandidateType> types(MediaSession session, int componentId) {
		List<CandidateType> types = new ArrayList<CandidateType>();
		for (ICandidate c : session.getLocalCandidateList()) {
			if (c.getComponentId() == componentId) {
				types.add(c.getCandidateType());
			}
		}
		Collections.sort(types);
		return types;
	}

	/** offer, answer with the candidates of the given type (all when null), start both, wait until ready */
	private static MediaSession[] negotiate(IceTestAgent offerer, IceTestAgent answerer, InetSocketAddress turnServer,
			CandidateType type) throws Exception {
		MediaSession offer = offerer.offer(COMPONENTS, null, turnServer);
		// The answer gets the offerer's credentials and only the offer's candidates of the given
		// type, so with relay each side sees just the other's relay candidates.
		MediaSession answer = answerer.answer(offerer, offer, turnServer, type);
		// Mirrors what answer did for the answerer, so both sides hold the other's username and
		// password before either starts checking.
		offerer._iceSession.setRemoteCredentials(answerer._iceSession.getLocalUserName(),
				answerer._iceSession.getLocalPassword());
		// The same type filter is applied the other way; passing false instead, as
		// aRemoteWithoutIceIsReadyAtOnce does, makes the session ready without any checks.
		offer.setRemoteCandidates(IceTestAgent.remoteCandidates(answer, type), true);
		offerer._iceSession.startIceProcess();
		answerer._iceSession.startIceProcess();
		// Each agent expects one media session here, so a single ready callback releases its
		// latch, within the 60 s limit of IceTestAgent.await.
		IceTestAgent.await(offerer._ready);
		IceTestAgent.await(answerer._ready);
		return new MediaSession[] { offer, answer };
	}

	private static void assertDataFlows(IceTestAgent offerer, MediaSession offer, IceTestAgent answerer,
			MediaSession answer) throws Exception {
		// All components share one data queue, so each step sends and then reads one message
		// before the next; the received text carries the component id, proving the data left on
		// the same component it was sent on.
		for (int component : COMPONENTS) {
			offer.sendData(component, ByteBuffer.wrap("ping".getBytes()));
			assertEquals(component + ":ping", answerer.nextData());
			answer.sendData(component, ByteBuffer.wrap("pong".getBytes()));
			assertEquals(component + ":pong", offerer.nextData());
		}
	}

	@Test(timeout = 60000)
	public void gathersOneHostCandidatePerComponentOnTheGivenPorts() throws Exception {
		// Binding port 0 and closing again yields a port that is free at this moment for the agent
		// to take.
		DatagramSocket probe = new DatagramSocket(0, testAddress());
		int port = probe.getLocalPort();
		probe.close();
		IceTestAgent agent = new IceTestAgent(1);
		// Component 1 asks for the learned port and component 2 for 0; without a TURN server only
		// the two host candidates are expected.
		MediaSession session = agent.offer(COMPONENTS, new int[] { port, 0 }, null);
		assertEquals(2, session.getLocalCandidateList().size());
		for (ICandidate c : session.getLocalCandidateList()) {
			assertEquals(CandidateType.host, c.getCandidateType());
			assertEquals(testAddress(), c.getAddress().getAddress());
			assertTrue(c.getPriority() > 0 && c.getFoundation() >= 0);
		}
		// The first candidate is taken as component 1's, the one given a fixed port.
		assertEquals(port, session.getLocalCandidateList().get(0).getAddress().getPort());
		// _sessions is filled by iceSessionCreated, so the reported list must hold the very
		// session returned.
		assertSame(agent._sessions.get(0), session);
		agent._iceSession.closeIceSession();
	}

	@Test(timeout = 60000)
	public void aMediaSessionWhoseHostPortIsTakenFails() throws Exception {
		// The socket stays open, so component 1's port is in use and creating the session must end
		// in mediaSessionNegotiationFailed.
		DatagramSocket taken = new DatagramSocket(0, testAddress());
		IceTestAgent agent = new IceTestAgent(1);
		agent._iceSession.createMediaSession(agent, new int[] { 1 }, new int[] { taken.getLocalPort() }, null, false);
		IceTestAgent.await(agent._failed);
		agent._iceSession.closeIceSession();
		taken.close();
	}

	@Test(timeout = 60000)
	public void gathersARelayCandidatePerComponentFromTheTurnServer() throws Exception {
		IceTestAgent agent = new IceTestAgent(1);
		MediaSession session = agent.offer(COMPONENTS, null, TurnServerFixture.start());
		// the server reflexive address equals the host's here, so it is dropped as redundant
		for (int component : COMPONENTS) {
			// types sorts by enum order, so the expected list must be written in that order too.
			assertEquals(java.util.Arrays.asList(CandidateType.host, CandidateType.relay), types(session, component));
		}
		agent._iceSession.closeIceSession();
	}

	@Test(timeout = 60000)
	public void gatheringEndsWithHostCandidatesWhenTheTurnServerDoesNotAnswer() throws Exception {
		// The socket is bound but never read, so requests sent to it get no answer and gathering
		// must give up on its own.
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		IceTestAgent agent = new IceTestAgent(1);
		MediaSession session = agent.offer(COMPONENTS, null, (InetSocketAddress) silent.getLocalSocketAddress());
		assertEquals(Collections.singletonList(CandidateType.host), types(session, 1));
		assertEquals(Collections.singletonList(CandidateType.host), types(session, 2));
		agent._iceSession.closeIceSession();
		silent.close();
	}

	@Test(timeout = 60000)
	public void negotiatesAndExchangesDataOnEachComponent() throws Exception {
		IceTestAgent offerer = new IceTestAgent(1);
		IceTestAgent answerer = new IceTestAgent(1);
		// No TURN server and no type filter, so all host candidates are offered.
		MediaSession[] sessions = negotiate(offerer, answerer, null, null);
		assertEquals(2, offerer._selected.size());
		// _selected maps component id to the chosen local candidate; key 1 is component 1.
		assertEquals(CandidateType.host, offerer._selected.get(1).getCandidateType());
		assertDataFlows(offerer, sessions[0], answerer, sessions[1]);

		// The session's DatagramSocket for component 1 sends and receives over the pair ICE
		// selected for that component.
		DatagramSocket offerSocket = sessions[0].getDatagramSocket(1);
		DatagramSocket answerSocket = sessions[1].getDatagramSocket(1);
		// 8 is the length of "datagram"; the receive below must report exactly that length.
		offerSocket.send(new DatagramPacket("datagram".getBytes(), 8));
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		answerSocket.receive(packet);
		assertEquals("datagram", new String(packet.getData(), 0, packet.getLength()));
		// as with a DatagramSocket, the packet keeps the room its caller gave it for the next receive
		offerSocket.send(new DatagramPacket("a longer datagram".getBytes(), 17));
		answerSocket.receive(packet);
		assertEquals("a longer datagram", new String(packet.getData(), 0, packet.getLength()));
		// After close a receive must throw SocketException; reaching the empty catch is the pass.
		answerSocket.close();
		try {
			answerSocket.receive(packet);
			fail("received on a closed socket");
		} catch (SocketException e) {
		}
		offerer._iceSession.closeIceSession();
		answerer._iceSession.closeIceSession();
	}

	@Test(timeout = 90000)
	public void negotiatesThroughTheTurnServerAndFreesTheAllocationsOnClose() throws Exception {
		InetSocketAddress turnServer = TurnServerFixture.start();
		IceTestAgent offerer = new IceTestAgent(1);
		IceTestAgent answerer = new IceTestAgent(1);
		// With the relay filter on both sides only relay candidates can pair, so component 1's
		// selected candidate must be a relayed address.
		MediaSession[] sessions = negotiate(offerer, answerer, turnServer, CandidateType.relay);
		InetSocketAddress relayed = offerer._selected.get(1).getAddress();
		assertEquals(CandidateType.relay, offerer._selected.get(1).getCandidateType());
		// AllocationManager finds the allocation by its relayed address, so it must exist while
		// the session is open.
		assertNotNull(AllocationManager.getAllocation(relayed));
		assertDataFlows(offerer, sessions[0], answerer, sessions[1]);

		offerer._iceSession.closeIceSession();
		answerer._iceSession.closeIceSession();
		// The allocation is freed after close returns, so the test polls every 50 ms for up to 10
		// s before the final assertion.
		long deadline = System.currentTimeMillis() + 10000;
		while (AllocationManager.getAllocation(relayed) != null && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertNull("the allocation is freed", AllocationManager.getAllocation(relayed));
	}

	@Test(timeout = 90000)
	public void startsTheSecondMediaSessionWhenTheFirstCompletes() throws Exception {
		// With 2 expected sessions, _created opens only when iceSessionCreated reports two
		// sessions, and _ready needs two ready callbacks.
		IceTestAgent offerer = new IceTestAgent(2);
		IceTestAgent answerer = new IceTestAgent(2);
		MediaSession audio = offerer._iceSession.createMediaSession(offerer, COMPONENTS, null, null, false);
		// Both sessions are created before waiting, since the latch waits for a list of two.
		MediaSession video = offerer._iceSession.createMediaSession(offerer, COMPONENTS, null, null, false);
		IceTestAgent.await(offerer._created);
		answerer._iceSession.setRemoteCredentials(offerer._iceSession.getLocalUserName(),
				offerer._iceSession.getLocalPassword());
		MediaSession[] answers = new MediaSession[2];
		// Each answer is paired by position with its offer's candidates: answers 0 with audio and
		// 1 with video.
		answers[0] = answerer._iceSession.createMediaSession(answerer, COMPONENTS, null, null,
				IceTestAgent.remoteCandidates(audio, null), true, false);
		answers[1] = answerer._iceSession.createMediaSession(answerer, COMPONENTS, null, null,
				IceTestAgent.remoteCandidates(video, null), true, false);
		IceTestAgent.await(answerer._created);
		offerer._iceSession.setRemoteCredentials(answerer._iceSession.getLocalUserName(),
				answerer._iceSession.getLocalPassword());
		audio.setRemoteCandidates(IceTestAgent.remoteCandidates(answers[0], null), true);
		video.setRemoteCandidates(IceTestAgent.remoteCandidates(answers[1], null), true);
		offerer._iceSession.startIceProcess();
		answerer._iceSession.startIceProcess();
		// Each _ready latch counts two, so this returns only when both media sessions of each
		// agent are ready.
		IceTestAgent.await(offerer._ready);
		IceTestAgent.await(answerer._ready);
		offerer._iceSession.closeIceSession();
		answerer._iceSession.closeIceSession();
	}

	@Test(timeout = 90000)
	public void aWrongRemotePasswordFailsTheNegotiation() throws Exception {
		IceTestAgent offerer = new IceTestAgent(1);
		IceTestAgent answerer = new IceTestAgent(1);
		MediaSession offer = offerer.offer(COMPONENTS, null, null);
		MediaSession answer = answerer.answer(offerer, offer, null, null);
		// Only the offerer holds a wrong password, so the test waits only for the offerer's
		// failure.
		offerer._iceSession.setRemoteCredentials(answerer._iceSession.getLocalUserName(), "wrong password");
		offer.setRemoteCandidates(IceTestAgent.remoteCandidates(answer, null), true);
		offerer._iceSession.startIceProcess();
		answerer._iceSession.startIceProcess();
		IceTestAgent.await(offerer._failed);
		// A count still at 1 shows the offerer never reported its session ready.
		assertEquals(1, offerer._ready.getCount());
		offerer._iceSession.closeIceSession();
		answerer._iceSession.closeIceSession();
	}

	@Test(timeout = 60000)
	public void aRemoteWithoutIceIsReadyAtOnce() throws Exception {
		IceTestAgent agent = new IceTestAgent(1);
		MediaSession session = agent.offer(COMPONENTS, null, null);
		// The count is read without waiting, so the ready callback must come before
		// setRemoteCandidates returns.
		session.setRemoteCandidates(new ArrayList<ICandidate>(), false);
		assertEquals(0, agent._ready.getCount());
		agent._iceSession.closeIceSession();
	}

	@Test(timeout = 60000)
	public void closeReleasesTheHostSockets() throws Exception {
		IceTestAgent offerer = new IceTestAgent(1);
		IceTestAgent answerer = new IceTestAgent(1);
		MediaSession[] sessions = negotiate(offerer, answerer, null, null);
		// Without a TURN server every local candidate is a host candidate, so these are all the
		// sockets the two sessions bound.
		List<InetSocketAddress> hosts = new ArrayList<InetSocketAddress>();
		for (MediaSession session : sessions) {
			for (ICandidate c : session.getLocalCandidateList()) {
				hosts.add(c.getAddress());
			}
		}
		offerer._iceSession.closeIceSession();
		answerer._iceSession.closeIceSession();
		for (InetSocketAddress host : hosts) {
			// Binding each address succeeds only if close released it; a BindException fails the
			// test.
			new DatagramSocket(host).close();
		}
		// A new agent closed before any media session must still drop its short-term password from
		// the shared ICEPasswordsManager.
		IceSession unused = new IceTestAgent(1)._iceSession;
		String user = unused.getLocalUserName();
		unused.closeIceSession(); // before its first media session
		assertNull(ICEPasswordsManager.getInstance().getShortTermPassword(user));
	}

	/** RFC 5245 7.2.1.1: a controlling agent answers 487 to a controlling peer with a lower tie-breaker, and yields to a higher one */
	@Test(timeout = 60000)
	public void resolvesARoleConflictByTheTieBreaker() throws Exception {
		IceTestAgent agent = new IceTestAgent(1);
		MediaSession session = agent.offer(COMPONENTS, null, null);
		agent._iceSession.setRemoteCredentials("peer", "peer password");
		// The username is the recipient's fragment, then the sender's: the agent's, then "peer";
		// the triggered check in the next test carries them the other way round.
		String username = agent._iceSession.getLocalUserName() + ":peer";
		DatagramSocket peer = new DatagramSocket(0, testAddress());
		// A missing response then fails the receive after 10 s instead of hanging until the test
		// timeout.
		peer.setSoTimeout(10000);
		InetSocketAddress host = session.getLocalCandidateList().get(0).getAddress();
		// Requests to the agent are signed with the agent's own password, which it uses to check
		// them.
		String password = agent._iceSession.getLocalPassword();
		// The agent offered, so it is controlling; the test expects a peer also claiming
		// controlling with 0 to get 487 and with Long.MAX_VALUE to get a success response.
		assertEquals(MessageType.BINDING_ERROR_RESPONSE, check(peer, host, username, password, true, 0));
		assertEquals(MessageType.BINDING_RESPONSE, check(peer, host, username, password, true, Long.MAX_VALUE));
		peer.close();
		agent._iceSession.closeIceSession();
	}

	/** a check that comes before the remote credentials, and hand it to the session when they come */
	@Test(timeout = 60000)
	public void answersAndKeepsAConnectivityCheckThatComesBeforeTheRemoteCredentials() throws Exception {
		IceTestAgent agent = new IceTestAgent(1);
		MediaSession session = agent.offer(COMPONENTS, null, null);
		DatagramSocket peer = new DatagramSocket(0, testAddress());
		DatagramSocket silent = new DatagramSocket(0, testAddress());
		peer.setSoTimeout(10000);
		InetSocketAddress host = session.getLocalCandidateList().get(0).getAddress();
		String username = agent._iceSession.getLocalUserName() + ":peer";
		// Sent before the agent knows any remote credentials, and as controlled so no role
		// conflict arises; the agent still answers, checking only against its own password.
		assertEquals(MessageType.BINDING_RESPONSE,
				check(peer, host, username, agent._iceSession.getLocalPassword(), false, 0));

		agent._iceSession.setRemoteCredentials("peer", "peer password");
		List<ICandidate> remote = new ArrayList<ICandidate>();
		// The only remote candidate is the silent socket: component 1, priority 1, foundation 1,
		// host type; the peer that sent the check is not listed.
		remote.add(IceFactory.getInstance().createRemoteCandidate((InetSocketAddress) silent.getLocalSocketAddress(),
				ProtocolType.UDP, 1, 1, 1, CandidateType.host));
		session.setRemoteCandidates(remote, true);
		agent._iceSession.startIceProcess();
		// the kept check is answered with a triggered check, though the peer is no remote candidate
		StunMessage triggered = receive(peer);
		assertEquals(MessageType.BINDING_REQUEST, triggered.getType());
		assertEquals("peer:" + agent._iceSession.getLocalUserName(),
				new String(((UserNameAttribute) triggered.getAttribute(AttributeType.USERNAME)).getUserName()));
		peer.close();
		silent.close();
		agent._iceSession.closeIceSession();
	}

	/** a connectivity check to the agent, signed with its own password */
	private MessageType check(DatagramSocket peer, InetSocketAddress host, String username, String password,
			boolean controlling, long tieBreaker) throws Exception {
		// Builds a STUN binding request with the username, password, role flag and tie-breaker and
		// encodes it; the limit marks the encoded length in the backing array.
		ByteBuffer request = BindingRequest.createRequest(username, password, true, 1, false, controlling, tieBreaker)
				.toByteBuffer();
		peer.send(new DatagramPacket(request.array(), request.limit(), host));
		StunMessage response = receive(peer);
		// Any error response must be 487, the role-conflict code; the caller compares only the
		// message type.
		if (response.getType() == MessageType.BINDING_ERROR_RESPONSE) {
			assertEquals(487, ((ErrorCodeAttribute) response.getAttribute(AttributeType.ERROR_CODE)).getCode());
		}
		return response.getType();
	}

	/**
	 * Blocks for one datagram, up to the socket's timeout, and parses it as STUN with the
	 * ICEPasswordsManager singleton.
	 */
	private static StunMessage receive(DatagramSocket peer) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[500], 500);
		peer.receive(packet);
		return StunMessage.createStunMessage(null, ByteBuffer.wrap(packet.getData(), 0, packet.getLength()),
				new Usage(false), ICEPasswordsManager.getInstance());
	}
}
