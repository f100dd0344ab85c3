/*
 * Binds a UDP socket to a given address and runs two daemon threads over it: a Writer thread that
 * sends the packets other threads queue with send(), and a Reader thread that receives datagrams
 * and routes each one to the client connection for its sender's address. The first datagram from
 * an unknown sender creates a connection for it and reports it to the server listener. Both
 * threads share the socket and the map of client connections, which createConnection and
 * removeConnection change from other threads. close() only queues a stop marker; the Writer then
 * closes the socket, and that close makes the Reader's blocking receive fail and end the Reader.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.DataUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * UDP implementation of a ServerConnection
 */
public class SocketUdpServerConnection  extends SocketServerConnection {
    
    /**
     * Used as the socket's traffic class when the ice.TOS property is missing or is not a decimal
     * integer.
     */
    public static final int DEFAULT_TYPE_OF_SERVICE = 0xB8;
    
    private static final String CLASS_NAME =
            SocketUdpServerConnection.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    /**
     * System property names, read once in the static block when the class loads; changing them
     * later has no effect.
     */
    private static final String SEND_BUFFER_SIZE = "ibm.ice.send.buffer.size";
    private static final String RECEIVE_BUFFER_SIZE = "ibm.ice.receive.buffer.size";
    // Buffer sizes are multiplied by 1024 when applied to the socket
    private static int s_sendBufferSize = 33;
    /**
     * Both sizes may be overridden by the two properties above.
     */
    private static int s_receiveBufferSize = 33;
       
    // List of messages to send
    List<DatagramPacket> _queue = new ArrayList<DatagramPacket>();
    
    // read by the reader thread while other threads create and remove connections
    private Map<InetSocketAddress, SocketUdpClientConnection> _clientConnections =
        new ConcurrentHashMap<InetSocketAddress, SocketUdpClientConnection>();

	/**
	 * Shared by both threads; closing it is what ends the Reader.
	 */
	DatagramSocket _serverSocket;
	/**
	 * Taken from the socket after binding, so if the requested port was 0 this holds the port the
	 * system actually picked.
	 */
	private InetSocketAddress _localServerAddress;

    static {
        // Integer.getInteger returns the default when the property is absent or not a decimal
        // integer.
        s_sendBufferSize =
            Integer.getInteger(SEND_BUFFER_SIZE, s_sendBufferSize);
        s_receiveBufferSize =
            Integer.getInteger(RECEIVE_BUFFER_SIZE, s_receiveBufferSize);
        if (logger.isLoggable(Level.INFO)){
            StringBuffer buff = new StringBuffer();
            buff.append(SEND_BUFFER_SIZE);
            buff.append(" = ");
            buff.append(s_sendBufferSize);
            buff.append(" MB ");
            buff.append(RECEIVE_BUFFER_SIZE);
            buff.append(" = ");
            buff.append(s_receiveBufferSize);
            buff.append(" MB.");
            logger.info(buff.toString());
        }
    }

    /**
     * Create a UDP ServerConnection bound to the supplied address.
     */
    protected SocketUdpServerConnection(InetSocketAddress address) throws IOException {
        if (logger.isLoggable(Level.FINER)){
            StringBuffer buff = new StringBuffer();
            buff.append("Creating new UDP Socket Server connection: ");
            buff.append(address);
            buff.append(" Receive BufferSize = ");
            buff.append( s_receiveBufferSize );
            buff.append(" MB ");
            buff.append(" Send BufferSize = ");
            buff.append( s_sendBufferSize );
            buff.append(" MB ");
            logger.info(buff.toString());
        }
            try {
                // If binding or sizing fails, the error is logged and rethrown, so no threads are
                // started for this object.
                _serverSocket = new DatagramSocket(address);
                // The value is multiplied by 1024, so the default 33 requests 33792 bytes; the OS
                // may adjust the size.
                _serverSocket.setSendBufferSize( s_sendBufferSize * 1024 );
            _serverSocket.setReceiveBufferSize( s_receiveBufferSize * 1024 );
            } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe( new StringBuilder()
                        .append("Unable to bind a Datagram Socket: ")
                        .append( address )
                        .append( e.toString() ).toString());
            }
            throw e;
        }

        // default TOS
        int tos = DEFAULT_TYPE_OF_SERVICE;
        
        try {
            // A missing property makes parseInt throw, which is caught, so the default stays; a
            // hex string such as "0xB8" also fails to parse and falls back to the default.
            tos = Integer.parseInt( System.getProperty( "ice.TOS" ) );
        }
        catch( Exception e ) {
            // do nothing, will use default
        }

        if ( logger.isLoggable(Level.INFO) ){
            logger.info( new StringBuilder()
                                                .append( "ICE ToS 0x" )
                                                .append( Integer.toHexString( tos ) )
                                                .toString() );
        }
        
        // setTrafficClass accepts only 0 to 255, so out-of-range values are logged and not
        // applied, and the socket keeps its default.
        if ( tos < 0 || tos > 255 ) {
            if ( logger.isLoggable(Level.WARNING) ) {
                logger.warning( new StringBuilder()
                                                        .append( "invalid ICE ToS 0x" )
                                                        .append( Integer.toHexString( tos ) )
                                                        .toString() );
            }
        }
        else {
            try {
                // Failing to set the traffic class only logs a warning; the socket is still used.
                _serverSocket.setTrafficClass( tos );
            }
            catch ( Throwable t ) {
                if ( logger.isLoggable(Level.WARNING) ) {
                    logger.warning( new StringBuilder()
                                                            .append( "error setting ICE ToS: " )
                                                            .append( t.getMessage() )
                                                            .toString() );
                }
            }

        }
        
        _localServerAddress = (InetSocketAddress) _serverSocket.getLocalSocketAddress();
        
        // Start the reader and writer threads.
        Writer writerThread = new Writer();
        // Daemon threads do not keep the JVM running; both start only after the socket is bound
        // and configured.
        writerThread.setDaemon(true);
        writerThread.start();
        Reader readerThread = new Reader();
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * Close the connection
     */
    public void close() {
        // Queue a message to close the connection.
        // After queueing this, no further messages will be sent. 
        synchronized (_queue) {
            // Packets queued before this marker are still sent; anything queued after it is never
            // sent, because the Writer exits. The call returns without waiting for the close.
            _queue.add(null);
            _queue.notify();            
        }
    }

    /**
     * Remove the specified Client Connection from the active list
     */
    public void removeConnection( ClientConnection clientConnection ) {
          // Keyed by the remote address; removing an absent key does nothing, and a later datagram
          // from that address makes the Reader create a new connection.
          _clientConnections.remove(clientConnection.getRemoteAddress());
    }
    
    /**
     * Create a Client Connection with the specified address
     */
    public synchronized SocketUdpClientConnection createConnection( InetSocketAddress destination,
                                                       ConnectionListener listener ) {
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(new StringBuilder()                         
                    .append("Create connection to: ")
                    .append(destination).toString());
        }

        // The method is synchronized so that the Reader and other callers cannot both find no
        // entry and create two connections for the same address.
        SocketUdpClientConnection udpConnection =  _clientConnections.get(destination);
        if (udpConnection == null){
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(new StringBuilder()                         
                        .append("Creating new connection to: ")
                        .append(destination).toString());
            }
            // Passing null as the listener leaves an existing connection's listener unchanged,
            // which is how the Reader calls this.
            udpConnection = new SocketUdpClientConnection(this, destination, listener);
            _clientConnections.put(destination, udpConnection);
        } else if (listener != null){
            // Update the listener if specified.
            udpConnection.setListener(listener);
        }
        return udpConnection;
    }
    /**
     * Returns the address the server is listening on
     */
    public InetSocketAddress getServerAddress() {
        return _localServerAddress;
    }
    
    
    /**
     * Queue data to be sent to the destination
     */
    public void send(ByteBuffer buff, InetSocketAddress destination) {

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(new StringBuilder()                         
                    .append("Sending: ")
                    .append(buff)
                    .append(" From: ")
                    .append(getServerAddress())
                    .append(" To: ")
                    .append(destination)
                    .toString());
        }
        // Copies only the bytes between position and limit and moves the caller's buffer to its
        // limit, so later changes to that buffer do not affect the queued packet.
        byte[] data = new byte[buff.remaining()];
        buff.get(data);
        DatagramPacket packet = new DatagramPacket(data, data.length,
                destination.getAddress(), destination.getPort());
        // Wakes the Writer if it is waiting on an empty queue.
        synchronized (_queue) {
            _queue.add(packet);
            _queue.notify();
        }
    }

    // Thread to receive messages
    private class Reader extends Thread {

        public void run() {
            // A single 4 KB buffer is reused for every receive; a longer datagram has its excess
            // bytes dropped by receive.
            byte[] readBuf = new byte[1024*4];
            while (true) {
                try {
                    // A new packet each time resets the length to the full buffer, because receive
                    // shrinks the packet length to the size of the last datagram.
                    DatagramPacket packet = new DatagramPacket(readBuf,
                            readBuf.length);
                    _serverSocket.receive(packet);
                    // The sender's address is the key into the connection map.
                    InetSocketAddress destination = (InetSocketAddress) packet.getSocketAddress();
                    SocketUdpClientConnection connection =  _clientConnections.get(destination);
                    if (connection == null){                    
                        // No existing connection
                        // Create and notify the listener that we have a new connection.
                        connection = createConnection(destination, null);
                        // The listener is told only about connections created here from incoming
                        // traffic, not those that callers create through createConnection.
                        if (_listener != null){
                            _listener.connectionCreated(connection);
                        }
                    } 
                    // The bytes are copied because readBuf is overwritten by the next receive;
                    // after the flip, position is 0 and limit is the datagram length.
                    ByteBuffer buff = ByteBuffer.allocate(packet.getLength());
                    buff.put(packet.getData(), 0, packet.getLength());
                    buff.flip();
                    if (logger.isLoggable(Level.FINER)) {
                        // Log the sender and the received data.
                        logger.finer(new StringBuilder()
                                .append("Received From: ")
                                .append(destination).append(
                                        DataUtils.byteBufferToString(buff))
                                .toString());
                    }
                    // Notify the connection that we have received some data.
                    connection.handleData(buff);                    
                } catch (SocketException e) {
                    // The socket has been closed. Exit the thread.
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer(new StringBuilder()
                                .append("Socket closed.").append(this)
                                .toString());
                    }
                    // A SocketException, raised after the Writer closes the socket, ends the
                    // Reader.
                    return;
                } catch (IOException e) {
                    // Any other I/O error is printed and the loop keeps receiving.
                    e.printStackTrace();
                }
            }
        }
    }

    // Thread to send messages
    private class Writer extends Thread {

        public void run() {
            try {
                while (true) {
                    // Check for messages to send.
                    DatagramPacket packet = null;
                    synchronized (_queue) {
                        // The wait runs in a loop, so a wakeup with nothing queued just waits
                        // again.
                        while (_queue.isEmpty()) {
                            _queue.wait();                           
                        }
                        // Removing from index 0 sends packets in the order send() queued them.
                        packet = _queue.remove(0);                      
                    }

                    // After the socket is closed, every connection is dropped from the map, so
                    // createConnection afterwards starts from an empty map.
                    if (packet == null) {
                        // A null packet indicates the connection has been closed
                        // and we should exit.
                        _serverSocket.close();
                        _clientConnections.clear();
                        return;
                    }
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer(new StringBuilder()
                            .append("SocketUdpServerConnection.Writer.run Sending: ")
                            .append(DataUtils.packetToString(packet)).toString());
                    }
                    try {
                        // A failed send is printed and only that packet is lost; the loop
                        // continues.
                        _serverSocket.send(packet);
                    } catch (IOException e) {
                        // this datagram is lost; the next ones are still sent
                        e.printStackTrace();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the Writer without closing the socket.
                e.printStackTrace();
            }
        }
    }
}
