/*
 * Runs an offerer and an answerer in one process through an ICE offer/answer against the TURN
 * server given on the command line, then has each send one datagram on component 1 and waits until
 * both have arrived. Each Peer subclasses MediaSessionAdapter and turns its sessionCreated and
 * sessionReady callbacks into one-shot latches that main waits on; sessionFailed, or any wait that
 * runs out, ends the process with status 1. The steps of main must run in this order: the offerer
 * creates a session and gives its SDP, the answerer creates one from that offer and gives its
 * answer, the offerer starts with the answer and the answerer starts without one. Readers are
 * started before any send, so each socket is being read when the datagrams go out.
 */
package com.ibm.collaboration.realtime.multimedia.ice.util.example;

import com.ibm.collaboration.realtime.multimedia.ice.util.DatagramPacketListener;
import com.ibm.collaboration.realtime.multimedia.ice.util.DatagramPacketReader;
import com.ibm.collaboration.realtime.multimedia.ice.util.MediaSessionAdapter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example of the library's use: an offerer and an answerer negotiate ICE by
 * exchanging the SDP that MediaSessionAdapter gives, then each sends a
 * datagram to the other on component 1.
 * <p>
 * Usage: OfferAnswerExample TURN-HOST TURN-PORT
 */
public class OfferAnswerExample
{
    /**
     * Seconds allowed for each latch wait before the process gives up.
     */
    private static final long TIMEOUT = 60;

    static class Peer extends MediaSessionAdapter implements DatagramPacketListener
    {
        private String _name;
        /**
         * Each latch starts at one, so the first callback opens it for good and later countDown
         * calls change nothing.
         */
        private CountDownLatch _created = new CountDownLatch(1);
        private CountDownLatch _ready = new CountDownLatch(1);
        private CountDownLatch _received = new CountDownLatch(1);

        Peer(String name, InetSocketAddress turnServer)
        {
            super(turnServer);
            _name = name;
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
            System.out.println(_name + ": ICE negotiation failed");
            // Exits at once rather than leaving main to notice only when its negotiation wait
            // times out.
            System.exit(1);
        }

        public void receive(DatagramPacket packet)
        {
            // Decodes only the packet's offset and length span, with the default charset that
            // getBytes used on the sending side.
            System.out.println(_name + " received: " + new String(packet.getData(), packet.getOffset(), packet.getLength()));
            _received.countDown();
        }

        void await(CountDownLatch latch, String what) throws InterruptedException
        {
            // await returns false when the time runs out before the latch reaches zero.
            if ( !latch.await(TIMEOUT, TimeUnit.SECONDS) )
            {
                System.out.println(_name + ": no " + what + " in " + TIMEOUT + "s");
                System.exit(1);
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        // A missing argument throws ArrayIndexOutOfBoundsException, and a port that is not a
        // number throws NumberFormatException.
        InetSocketAddress turnServer = new InetSocketAddress(args[0], Integer.parseInt(args[1]));
        Peer offerer = new Peer("offerer", turnServer);
        Peer answerer = new Peer("answerer", turnServer);

        offerer.createSession();
        // The SDP is read only after sessionCreated has opened the latch.
        offerer.await(offerer._created, "candidates");
        String offer = offerer.getSDP();
        System.out.println("offer:\n" + offer);

        answerer.createSession(offer);
        answerer.await(answerer._created, "candidates");
        String answer = answerer.getSDP();
        System.out.println("answer:\n" + answer);

        // The offerer needs the answer, while the answerer already has the offer from
        // createSession, so its startSession takes no argument.
        offerer.startSession(answer);
        answerer.startSession();
        offerer.await(offerer._ready, "negotiation");
        answerer.await(answerer._ready, "negotiation");

        Peer[] peers = { offerer, answerer };
        DatagramPacketReader[] readers = new DatagramPacketReader[peers.length];
        for ( int i = 0 ; i < peers.length ; i++ )
        {
            // The peer is also the listener, so each delivered packet counts down that peer's
            // _received latch.
            readers[i] = new DatagramPacketReader(peers[i]._name, peers[i].getSession().getDatagramSocket(1), peers[i]);
            readers[i].start();
        }
        for ( Peer peer : peers )
        {
            DatagramSocket socket = peer.getSession().getDatagramSocket(1);
            byte[] message = ("hello from the " + peer._name).getBytes();
            // The packet carries no address, so DatagramSocket.send succeeds only if the component
            // 1 socket is connected, and the datagram goes to the address it is connected to.
            socket.send(new DatagramPacket(message, message.length));
            System.out.println(peer._name + " sent: " + new String(message));
        }
        for ( Peer peer : peers )
        {
            peer.await(peer._received, "datagram");
            System.out.println(peer._name + " selected candidates: " + peer.getSession().getSelectedCandidateList());
        }

        for ( int i = 0 ; i < peers.length ; i++ )
        {
            readers[i].stop();
            peers[i].closeSession();
        }
        System.out.println("done");
        // System.exit ends the JVM whatever threads are still running.
        System.exit(0);
    }
}
