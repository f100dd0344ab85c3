/*
 * Drives MediaSessionAdapter through subclasses whose callbacks open latches, covering a full
 * offer/answer between two adapters, the session and negotiation timeouts, a session closed before
 * its creation ran, and calls made in the wrong state. Each latch wait has its own bound shorter
 * than the test timeout, so a stalled step fails with "timed out" instead of the runner's timeout.
 * The SDP checks expect getSDP to begin with the ufrag and pwd lines and to hold one a=candidate
 * line per local candidate. The timeout tests use an unread loopback socket as a peer that never
 * answers.
 */
package com.ibm.collaboration.realtime.multimedia.ice.util;

import org.junit.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Offer/answer between two adapters, inside the test namespace (tools/netns).
 */
public class MediaSessionAdapterTest
{
    /**
     * Each latch starts at one, so a test can wait on a callback or, through getCount, check that
     * it never came.
     */
    private static class Adapter extends MediaSessionAdapter
    {
        final CountDownLatch _created = new CountDownLatch(1);
        final CountDownLatch _ready = new CountDownLatch(1);
        final CountDownLatch _failed = new CountDownLatch(1);

        Adapter(InetSocketAddress turnServer)
        {
            super(turnServer);
        }

        public void sessionCreated()
        {
            _created.countDown();
        }

        public void sessionReady()
        {
            _ready.countDown();
        }

        public void sessionFailed()
        {
            _failed.countDown();
        }
    }

    private static void await(CountDownLatch latch, long seconds) throws InterruptedException
    {
        assertTrue("timed out", latch.await(seconds, TimeUnit.SECONDS));
    }

    private static int count(String text, String part)
    {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts:
        // "a=candidate:x\na=candidate:" splits into "", "x\n" and "", giving 3 - 1 = 2.
        return text.split(part, -1).length - 1;
    }

    @Test(timeout = 60000)
    public void offerAndAnswerReachSessionReadyOnBoth() throws Exception
    {
        Adapter offerer = new Adapter(null);
        Adapter answerer = new Adapter(null);
        offerer.createSession();
        await(offerer._created, 30);
        String offer = offerer.getSDP();
        // The ufrag and pwd lines must come first, each ending in a newline, with values taken
        // from the offerer's ICE session.
        assertTrue(offer.startsWith("a=ice-ufrag:" + offerer.getSession().getIceSession().getLocalUserName() + "\n"
                + "a=ice-pwd:" + offerer.getSession().getIceSession().getLocalPassword() + "\n"));
        // One candidate line for each local candidate.
        assertEquals(offerer.getSession().getLocalCandidateList().size(), count(offer, "a=candidate:"));

        // a bogus candidate line before the real ones is skipped
        answerer.createSession(offer.replaceFirst("a=candidate:", "a=candidate:bogus\na=candidate:"));
        await(answerer._created, 30);
        // The offerer starts only once the answerer's callback has shown its SDP is ready.
        offerer.startSession(answerer.getSDP());
        answerer.startSession();
        await(offerer._ready, 30);
        await(answerer._ready, 30);
        offerer.closeSession();
        answerer.closeSession();
    }

    @Test(timeout = 60000)
    public void theSessionTimeoutEndsAGatheringThatDoesNotProgress() throws Exception
    {
        // Bound but never read from, so anything sent to it goes unanswered.
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Adapter adapter = new Adapter((InetSocketAddress) silent.getLocalSocketAddress());
        // The session timeout is given in milliseconds as a string property.
        adapter.getProperties().setProperty(MediaSessionAdapter.SESSION_TIMEOUT_PROPERTY, "500");
        adapter.createSession();
        // the TURN server never answers: gathering alone would take the retransmissions' seconds
        await(adapter._failed, 4);
        // The session is closed even after it has failed.
        adapter.closeSession();
        silent.close();
    }

    @Test(timeout = 60000)
    public void theNegotiationTimeoutEndsANegotiationThatDoesNotProgress() throws Exception
    {
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Adapter adapter = new Adapter(null);
        adapter.getProperties().setProperty(MediaSessionAdapter.NEGOTIATION_TIMEOUT_PROPERTY, "500");
        adapter.createSession();
        await(adapter._created, 30);
        // The remote SDP offers a single host candidate on component 1 at the silent socket's
        // address and port, so checks to it get no reply.
        adapter.startSession("a=ice-ufrag:silent\na=ice-pwd:silentpassword\n"
                + "a=candidate:1 1 UDP 2130706431 " + silent.getLocalAddress().getHostAddress() + " " + silent.getLocalPort() + " typ host\n");
        await(adapter._failed, 4);
        // A count still at one shows that sessionReady never came.
        assertEquals(1, adapter._ready.getCount());
        adapter.closeSession();
        silent.close();
    }

    @Test(timeout = 60000)
    public void aSessionClosedBeforeItsCreationRunsLeavesTheTimerToTheOthers() throws Exception
    {
        final CountDownLatch release = new CountDownLatch(1);
        Adapter holder = new Adapter(null)
        {
            public void sessionCreated()
            {
                super.sessionCreated();
                try { release.await(); } catch ( InterruptedException e ) { }
            }
        };
        holder.createSession();
        // While holder's callback blocks, no other task on the shared timer can run.
        await(holder._created, 30); // the shared timer now waits in holder's callback
        Adapter closed = new Adapter(null);
        closed.createSession();
        // Closed while the timer is held, so this session's creation has not run yet.
        closed.closeSession();
        release.countDown();
        Adapter later = new Adapter(null);
        later.createSession();
        // A session created after the release still gets sessionCreated, showing that closing the
        // earlier session did not stop the timer for the others.
        await(later._created, 30);
        holder.closeSession();
        later.closeSession();
    }

    @Test(timeout = 60000)
    public void callsInTheWrongStateAreIgnored() throws Exception
    {
        Adapter adapter = new Adapter(null);
        // startSession before any createSession, and the second createSession, are both ignored.
        adapter.startSession();
        adapter.createSession();
        adapter.createSession();
        await(adapter._created, 30);
        // Only one media session exists, so the repeated createSession added none.
        assertEquals(1, adapter.getSession().getIceSession().getAllMediaSessions().size());
        adapter.closeSession();
    }
}
