/*
 * Checks DatagramPacketReader over a real loopback socket: packets are delivered, a packet read
 * while paused is dropped, delivery returns after resume, and after stop the reader takes in one
 * more packet without delivering it and then stops reading. CountingSocket releases _waiting
 * before each blocking read and _read after it returns, so the test knows where the reader thread
 * stands without sleeping. The listener puts each delivered text on _delivered, which the test
 * polls with a time limit.
 */
package com.ibm.collaboration.realtime.multimedia.ice.util;

import org.junit.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class DatagramPacketReaderTest
{
    // released each time the reader waits for a packet: it has dealt with the one before
    private final Semaphore _waiting = new Semaphore(0);
    // released each time a packet has been read
    private final Semaphore _read = new Semaphore(0);
    private final BlockingQueue<String> _delivered = new LinkedBlockingQueue<String>();

    /** a loopback socket that tells when a packet is waited for and when one is read */
    private class CountingSocket extends DatagramSocket
    {
        CountingSocket() throws IOException
        {
            // Port 0 lets the system choose a free port on the loopback address.
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }

        public void receive(DatagramPacket p) throws IOException
        {
            _waiting.release();
            super.receive(p);
            _read.release();
        }
    }

    private void send(DatagramSocket sender, SocketAddress to, String text) throws IOException
    {
        // Using text.length() as the byte count holds only because every text sent here is one
        // byte per character.
        sender.send(new DatagramPacket(text.getBytes(), text.length(), to));
    }

    private void awaitWaiting() throws InterruptedException
    {
        // The 10 second bound makes a stuck reader fail the assertion well inside the 30 second
        // test timeout.
        assertTrue(_waiting.tryAcquire(10, TimeUnit.SECONDS));
    }

    @Test(timeout = 30000)
    public void deliversPacketsExceptWhilePausedAndEndsWhenStopped() throws Exception
    {
        DatagramSocket socket = new CountingSocket();
        DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        SocketAddress to = socket.getLocalSocketAddress();
        DatagramPacketReader reader = new DatagramPacketReader("test", socket, new DatagramPacketListener()
        {
            public void receive(DatagramPacket packet)
            {
                _delivered.add(new String(packet.getData(), packet.getOffset(), packet.getLength()));
            }
        });
        reader.start();
        // Takes the permit of the first read, so each later awaitWaiting matches exactly one
        // packet the reader has handled.
        awaitWaiting();
        send(sender, to, "first");
        assertEquals("first", _delivered.poll(10, TimeUnit.SECONDS));
        // The reader is back in receive, so the pause below comes between packets.
        awaitWaiting();

        reader.pause();
        send(sender, to, "paused");
        // The reader has read "paused" and is waiting again; the next poll returning "resumed"
        // proves "paused" was not delivered.
        awaitWaiting();
        reader.resume();
        send(sender, to, "resumed");
        assertEquals("resumed", _delivered.poll(10, TimeUnit.SECONDS));
        awaitWaiting();

        // the reader ends with the next packet, which it does not deliver
        _read.drainPermits();
        reader.stop();
        send(sender, to, "stopping");
        // Since the earlier permits were drained, this permit stands for the read of "stopping".
        assertTrue(_read.tryAcquire(10, TimeUnit.SECONDS));
        send(sender, to, "after");
        // Bounds the test's own receive so it fails instead of blocking if the reader had taken
        // "after".
        socket.setSoTimeout(10000);
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        // Getting "after" here shows the reader is no longer competing for packets on this socket.
        socket.receive(packet);
        assertEquals("the reader has ended", "after", new String(packet.getData(), 0, packet.getLength()));
        // Neither "stopping" nor "after" reached the listener.
        assertTrue(_delivered.isEmpty());
        socket.close();
        sender.close();
    }
}
