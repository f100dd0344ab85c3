package com.ibm.collaboration.realtime.multimedia.ice.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class uses a {@link DatagramSocket} to receive a {@link DatagramPacket}.
 */
public class DatagramPacketReader
{
    public static final Logger _logger = Logger.getLogger(DatagramPacketReader.class.getPackage().getName());

    /** maximum size of read {@link DatagramPacket} */
    private static final int MAX_PACKET_SIZE = 2048;
    
    /** {@link DatagramSocket} used to receive {@link DatagramPacket} messages */
    private DatagramSocket _socket = null;
    /** {@link DatagramPacketListener} called when a {@link DatagramPacket} is received */
    private DatagramPacketListener _listener = null;
    /** thread state */
    private volatile boolean _running = false, _paused = false;
    
    /**
     * The reader never opens or closes the socket; the caller owns it.
     */
    public DatagramPacketReader(String task, DatagramSocket socket, DatagramPacketListener listener)
    {
        _socket = socket;
        _listener = listener;
    }
    
    /**
     * Returns the {@link DatagramSocket} used to receive {@link DatagramPacket} messages.
     * @return {@link DatagramSocket}
     */
    public DatagramSocket getSocket()
    {
        return _socket;
    }
    
    /**
     * Starts the thread to receive {@link DatagramPacket} messages.
     */
    public synchronized void start()
    {
        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("start packet reader");
        if ( !_running )
        {
            // Set under the lock before the thread exists, so a second start while running only
            // logs a warning.
            _running = true;
            
            new Thread(new Runnable()
            {
                public void run()
                {
                    processPackets();
                }
            }).start();
        }
        else
        {
            if ( _logger.isLoggable(Level.WARNING) ) _logger.warning("packet reader NOT started");
        }
    }
 
    /**
     * Stops the thread used to receive {@link DatagramPacket} messages.
     */
    public synchronized void stop()
    {
        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("stop packet reader");
        try
        {
            // This only clears the flag. A thread blocked in receive ends when the next packet
            // arrives, which it then drops, or when the socket is closed.
            _running = false;
        }
        catch ( Exception e )
        {
            // don't care
        }
    }
    
    /**
     * Pauses the thread. 
     * When thread is pause is continues to read {@link DatagramPacket} messages but does not notify the {@link DatagramPacketListener}.
     */
    public synchronized void pause()
    {
        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("pause packet reader");
        // While paused, packets are still read and then dropped, so none pile up in the socket for
        // resume.
        _paused = true;
    }
    
    /**
     * Resumes the thread. Restarts notifying the {@link DatagramPacketListener} when a {@link DatagramPacket} message is received.
     */
    public synchronized void resume()
    {
        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("resume packet reader");
        _paused = false;
    }

    /**
     * Reads {@link DatagramPacket datagram packet} messages until stopped or an exception occurs.
     */
    private void processPackets()
    {
        // One buffer serves the whole thread, and every packet handed to the listener shares it.
        // Datagrams over 2048 bytes are cut.
        byte data[] = new byte[MAX_PACKET_SIZE];

        DatagramPacket packet = new DatagramPacket(data, data.length);
        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("packet reader thread starting; max packet is " + packet.getLength() +" bytes");

        // Any exception from receive, such as a close from another thread, ends the thread
        // silently. _running is not cleared then, so start will not launch another thread until
        // stop is called.
        try {
            while ( _running )
            {
                if ( _logger.isLoggable(Level.FINEST) ) _logger.finest("waiting for packet");
                
                _socket.receive(packet);

                // the socket may be closed from a different thread which will throw a SocketException
                // the exception is caught below and terminate the thread
                // to prevent posting another event then exit here before doing anything
                if ( !_running )
                {
                    break;
                }
                
                if ( _logger.isLoggable(Level.FINEST) ) _logger.finest(packet.getLength()+" byte packet received");
                
                // A failing listener is ignored so that one bad packet does not end the thread.
                try
                {
                    if ( !_paused )
                    {
                        _listener.receive(packet);
                    }
                }
                catch ( Throwable t )
                {
                    // don't care
                }

                // the packet length may have changed so reset to maximum
                packet.setData(data);
            }
        }
        catch ( Exception e )
        {
            // don't care
        }

        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("packet reader stopped");
   }
}
