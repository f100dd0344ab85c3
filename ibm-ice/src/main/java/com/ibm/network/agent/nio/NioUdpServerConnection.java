/*
 * Owns one non-blocking datagram channel bound to a local address and shares it among many remote
 * peers, one NioUdpClientConnection per source address. onRead copies each received datagram and
 * routes it to that peer's connection, creating and announcing a connection for a new address.
 * send, from any thread, copies the data into a queue and asks the agent for OP_WRITE interest.
 * onWrite drains that queue and restores OP_READ once it is empty. The peer table is a concurrent
 * map, and the queue is guarded by its own monitor.
 */
package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NioUdpServerConnection extends NioServerConnection {
    private static final String CLASS_NAME = 
    		NioUdpServerConnection.class.getName();
    private static final Logger logger = 
    		Logger.getLogger(CLASS_NAME);

    protected NioAgent _server;
    private DatagramChannel _datagramChannel;
    /** Type of service value prescribed for Java ICE agent (DSCP "Expedited Forwarding") */
    public static final int DEFAULT_TYPE_OF_SERVICE = 0xb8;

    /**
     * Pending datagrams in send order, guarded by synchronizing on the list itself.
     */
    List<SendContext> _sendQueue = new ArrayList<SendContext>();
    /**
     * Reused for every receive. A datagram longer than 2048 bytes keeps only its first 2048,
     * because DatagramChannel.receive discards what does not fit.
     */
    private ByteBuffer _readBuff = ByteBuffer.allocateDirect(2048);

    // read by the selector thread while other threads create and remove connections
    private Map<InetSocketAddress, NioUdpClientConnection> _clientConnections =
            new ConcurrentHashMap<InetSocketAddress, NioUdpClientConnection>();

    protected NioUdpServerConnection(NioAgent server, InetAddress hostAddress, int port) throws IOException {
        this(server, new InetSocketAddress(hostAddress, port));
    }

    protected NioUdpServerConnection(NioAgent server, InetSocketAddress  localAddress) throws IOException {
        if (logger.isLoggable(Level.INFO))
        {
        	logger.info(
        			"Creating UDP Server connection on: " + 
        					localAddress);
        }
        _server = server;
        try {
            _datagramChannel = DatagramChannel.open();
            // Non-blocking mode is needed before registering with a selector, and it lets receive
            // return null and send return 0 instead of waiting.
            _datagramChannel.configureBlocking(false);
            _datagramChannel.socket().bind(localAddress);
            // set buffer sizes to 2 megabytes
            _datagramChannel.socket().setReceiveBufferSize(2 * 1024 * 1024);
            _datagramChannel.socket().setSendBufferSize(2 * 1024 * 1024);

            // set type of service (traffic class)
            int tos = DEFAULT_TYPE_OF_SERVICE;
            try {
				// Parsed as decimal: a missing property (parseInt of null) or a value such as
				// "0xb8" throws, is ignored, and leaves the default. "46" would give 0x2e.
				tos = Integer.parseInt(System.getProperty("ice.TOS"));
            } catch (Exception e) {
            	// can't parse
            }
            if (logger.isLoggable(Level.INFO)) {
                logger.info("ICE ToS 0x"+Integer.toHexString(tos));
            }
            // The traffic class is one byte, so 300 or -1 is only logged and the socket keeps its
            // system default.
            if (tos >= 0 && tos <= 255) {
                try {
                    _datagramChannel.socket().setTrafficClass(tos);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("error setting ICE ToS: "+t.getMessage());
                    }
                }
            } else if (logger.isLoggable(Level.WARNING)) {
                logger.warning("invalid ICE ToS 0x"+Integer.toHexString(tos));
            }

            // Registration comes last, so the agent only ever sees a bound, fully configured
            // channel.
            _server.register(_datagramChannel, SelectionKey.OP_READ, this);
        } catch (IOException e) {
            e.printStackTrace();
            if (_datagramChannel != null) {
                // Closing releases the bound port before the exception reaches the caller, who
                // then gets no object.
                _datagramChannel.close();
            }
            throw e;
        }
    }

    /**
     * Receives at most one datagram per call.
     */
    protected void onRead() throws IOException {
        try {
            _readBuff.clear();
            InetSocketAddress socketAddress =
                    (InetSocketAddress)_datagramChannel.receive(_readBuff);
            // A non-blocking receive returns null when no datagram is waiting.
            if (socketAddress == null) {
                if (logger.isLoggable(Level.FINEST))
                {
                	logger.finest("onRead(): receive() returned null");
                }
                return;
            }
            // Copies into a heap buffer sized to the bytes received, for example 120 bytes giving
            // position 0 and limit 120, so _readBuff can be reused while handlers keep their own
            // copy.
            ByteBuffer dispatchBuff = ByteBuffer.allocate(_readBuff.position());
            _readBuff.flip();
            dispatchBuff.put(_readBuff);
            dispatchBuff.flip();
            if (logger.isLoggable(Level.FINEST))
            {
        		logger.finest("Received: " + dispatchBuff +
                        " From: " + socketAddress);
            }
            NioUdpClientConnection udpConnection =
                    _clientConnections.get(socketAddress);
            // New peers go through createConnection so a concurrent createConnection for the same
            // address yields the same object. connectionCreated runs before handleData so the
            // listener can attach a connection listener first.
            if (udpConnection == null) {
                udpConnection = createConnection(socketAddress, null);
                if (_listener != null) {
                    _listener.connectionCreated(udpConnection);
                }
            }
            udpConnection.handleData(dispatchBuff);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends strictly from the head of the queue. A non-blocking send returns 0 when the socket
     * buffer cannot take the whole datagram, so the loop stops and keeps the rest for the next
     * write-ready call.
     */
    protected void onWrite() throws IOException {
        synchronized (_sendQueue) {
            while(!_sendQueue.isEmpty()) {
                SendContext sendContext = _sendQueue.get(0);
                if (logger.isLoggable(Level.FINER))
                {
            		logger.finer("Sending from queue [" + _sendQueue.size() + "]: " +
                    sendContext.getBuffer() +
                    " From: " + getServerAddress() +
                    " To: " + sendContext.getAddress());
                }
                int sent = _datagramChannel.send(sendContext.getBuffer(),
                        sendContext.getAddress());
                if (sent != 0) {
                    _sendQueue.remove(0);
                } else {
                    if (logger.isLoggable(Level.FINER))
                    {
                    	logger.finer("Not enough room for datagram. Returning.");
                    }
                    break;
                }
            }
            // Read-only interest is restored only once every queued datagram has gone out.
            if (_sendQueue.isEmpty()) {
                _server.changeOps(_datagramChannel, SelectionKey.OP_READ);
            }
        }
    }

    public void removeConnection(ClientConnection clientConnection) {
        _clientConnections.remove(clientConnection.getRemoteAddress());
    }

    /**
     * Synchronized so a lookup and an insert for the same address cannot interleave. An existing
     * connection is returned as is; a non-null listener replaces its current one, and a null
     * listener keeps it.
     */
    public synchronized NioUdpClientConnection createConnection(
    		InetSocketAddress destination,
    		ConnectionListener listener) {
        NioUdpClientConnection udpConnection =
                _clientConnections.get(destination);
        if (udpConnection == null) {
            if (logger.isLoggable(Level.FINER))
            {
            	logger.finer(
            			"Creating new connection to: " + 
            					destination);
            }
            udpConnection = new NioUdpClientConnection(this, destination,
                    listener);
            _clientConnections.put(destination, udpConnection);
        } else if (listener != null) {
            udpConnection.setListener(listener);
        }
        return udpConnection;
    }

    public void send(ByteBuffer buff, InetSocketAddress destination) {
        if (logger.isLoggable(Level.FINER))
        {
        	logger.finer("Queueing to send [" + _sendQueue.size() + "]: " + buff +
                    " From: " + getServerAddress() +
                    " To: " + destination);
        }
        synchronized(_sendQueue) {
            // Copies the caller's remaining bytes; put advances the caller's buffer position to
            // its limit.
            ByteBuffer sendBuff = ByteBuffer.allocate(buff.remaining());
            sendBuff.put(buff);
            sendBuff.flip();
            _sendQueue.add(new SendContext(sendBuff, destination));
            // Only the send that makes the queue non-empty requests OP_WRITE; later ones rely on
            // that pending request until onWrite empties the queue.
            if (_sendQueue.size() == 1) {
                _server.changeOps(_datagramChannel, SelectionKey.OP_WRITE);
            }
        }
    }

    public InetSocketAddress getServerAddress() {
        // Gives the actually bound address, so binding port 0 reports the port the system chose.
        return (InetSocketAddress)_datagramChannel.socket().getLocalSocketAddress();
    }

    public void close() {
        try {
            // Flushes first, then cancels the registration before closing so the agent stops
            // selecting the channel, and finally forgets all peers.
            onWrite(); // send what is queued first
            _server.cancel(_datagramChannel);
            _datagramChannel.socket().disconnect();
            _datagramChannel.socket().close();
            _datagramChannel.close();
            _clientConnections.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Pairs a privately copied payload with the address it must be sent to.
     */
    public static class SendContext {
        ByteBuffer _buff;
        SocketAddress _socketAddress;

        public SendContext(ByteBuffer buff, SocketAddress socketAddress) {
            _buff = buff;
            _socketAddress = socketAddress;
        }

        public ByteBuffer getBuffer() {
            return _buff;
        }

        public SocketAddress getAddress() {
            return _socketAddress;
        }
    }
}
