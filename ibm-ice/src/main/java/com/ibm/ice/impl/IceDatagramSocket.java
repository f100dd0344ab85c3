/*
 * Adapts an ICE connection to the standard DatagramSocket API so code written for UDP sockets can
 * send and receive over it. Incoming buffers are pushed by the connection into onData, which
 * queues them; receive blocks on that queue until a buffer arrives or the socket closes, then
 * copies it into the caller's packet. The send method copies the packet's payload into a new
 * buffer and hands it straight to the connection. The queue doubles as the lock and wait condition
 * for the closed flag and the packet-length fields, and the local and remote addresses are read
 * from the connection.
 */
package com.ibm.ice.impl;

import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.connections.IceConnectionDataListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IceDatagramSocket extends DatagramSocket implements
		IceConnectionDataListener {
	protected static final Logger logger = Logger
			.getLogger(IceDatagramSocket.class.getName());

	private String _context = null;
	/**
	 * FIFO of delivered buffers: onData appends at the tail and receive removes from the head, all
	 * under this list's monitor.
	 */
	private List<ByteBuffer> _receivedDatagrams = new LinkedList<ByteBuffer>();
	private IceConnection _connection = null;
	private boolean _isClosed = false;
	// the packet last received into, the length it got, and the length its
	// caller had set, which stays its room for the next receive, as with DatagramSocket
	private DatagramPacket _lastPacket = null;
	private int _lastLength = 0;
	private int _bufLength = 0;

	/**
	 * The implicit no-argument superclass constructor opens its own socket, which is why this
	 * constructor declares SocketException.
	 */
	public IceDatagramSocket(IceConnection connection) throws SocketException {
		_connection = connection;
		// Hex form of this object's hash code, used only to prefix log lines so messages from
		// different sockets can be told apart.
		_context = new StringBuilder("0x")
				.append(Integer.toHexString(hashCode())).toString();
		// From here on the connection delivers its incoming buffers to onData.
		connection.setDataListener(this);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(new StringBuilder("[").append(_context).append(
					"] datagram socket created for ICE connection ").append(
					_connection.getLocalAddress()).toString());
		}
	}

	@Override
	public void bind(SocketAddress localAddr) throws SocketException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("bind() NOT IMPLEMENTED");
		}
	}

	@Override
	public void close() {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(new StringBuilder("[").append(_context).append(
					"] close datagram socket").toString());
		}
		super.close(); // the socket that the DatagramSocket constructor bound
		// The flag is set under the queue lock and notifyAll wakes every receive blocked in wait,
		// so each one rechecks the flag and throws instead of waiting forever.
		synchronized (_receivedDatagrams) {
			_isClosed = true;
			_receivedDatagrams.notifyAll();
		}
	}

	@Override
	public void connect(InetAddress anAddress, int port) {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("connect() NOT IMPLEMENTED");
		}
	}

	@Override
	public void connect(SocketAddress remoteAddr) throws SocketException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("connect() NOT IMPLEMENTED");
		}
	}

	@Override
	public void disconnect() {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("disconnect() NOT IMPLEMENTED");
		}
	}

	@Override
	public boolean getBroadcast() throws SocketException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("getBroadcast() NOT IMPLEMENTED");
		}
		return false;
	}

	@Override
	public synchronized DatagramChannel getChannel() {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("getChannel() NOT IMPLEMENTED");
		}
		return null;
	}

	@Override
	public synchronized int getReceiveBufferSize() throws SocketException {
		// Fixed value of 2 MiB (2 * 1024 * 1024 bytes); setReceiveBufferSize does not change it.
		return 2097152;
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return false;
	}

	@Override
	public synchronized int getSendBufferSize() throws SocketException {
		return 2097152;
	}

	@Override
	public synchronized int getSoTimeout() throws SocketException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("getSoTimerout() NOT IMPLEMENTED");
		}
		return 0;
	}

	@Override
	public int getTrafficClass() throws SocketException {
		return 0;
	}

	@Override
	public boolean isBound() {
		// Reported true regardless of calls, because bind and connect here only log.
		return true;
	}

	@Override
	public boolean isClosed() {
		return _isClosed;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void receive(DatagramPacket p) throws IOException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(new StringBuilder("[").append(_context).append(
					"] ready to receive ").append(p.getLength()).append(
					" byte packet").toString());
		}

		try {
			ByteBuffer buf;
			int length;
			synchronized (_receivedDatagrams) {
				// The loop rechecks after each wake-up, so a spurious wake-up, or a wake-up after
				// another receiver already took the only buffer, puts this thread back into wait.
				while (_receivedDatagrams.isEmpty() && !_isClosed) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest(new StringBuilder("[").append(_context)
								.append("] waiting for packet").toString());
					}
					_receivedDatagrams.wait();
				}
				// Closing takes priority over queued data: buffers still in the queue are not
				// returned once the socket is closed.
				if (_isClosed) {
					throw new SocketException(new StringBuilder("[").append(
							_context).append("] datagram socket closed")
							.toString());
				}
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest(new StringBuilder("[").append(_context)
							.append("] ").append(_receivedDatagrams.size())
							.append(" queued packets").toString());
				}
				buf = _receivedDatagrams.remove(0);
				// Example: the caller sets the length to 1500 and a 200-byte buffer arrives, so
				// _bufLength becomes 1500 and the length is min(200, 1500, room left in the array)
				// = 200. On the next receive with the same packet, getLength() still equals
				// _lastLength (200), so the room stays 1500. If the caller calls setLength(800) in
				// between, the lengths differ and the room becomes 800.
				if (p != _lastPacket || p.getLength() != _lastLength) {
					_lastPacket = p;
					_bufLength = p.getLength();
				}
				// Any bytes beyond the room are dropped, because the buffer is discarded after the
				// copy.
				length = _lastLength = Math.min(buf.remaining(),
						Math.min(_bufLength, p.getData().length - p.getOffset()));
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(new StringBuilder("[").append(_context).append(
						"] ").append(buf.limit()).append(
						" byte packet queued").toString());
			}

			// This copy runs outside the lock, so onData is not held up; the buffer was already
			// removed from the queue, so only this thread uses it. The length is set first because
			// the get call reads it.
			p.setLength(length);
			p.setSocketAddress(_connection.getRemoteAddress());
			buf.get(p.getData(), p.getOffset(), p.getLength());
		} catch (InterruptedException e) {
			// Interruption while waiting is reported as an IOException, the only checked exception
			// receive declares.
			throw new IOException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(new StringBuilder("[").append(_context).append(
					"] received ").append(p.getLength()).append(
					" byte packet").toString());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void send(DatagramPacket p) throws IOException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(new StringBuilder("[").append(_context).append(
					"] send ").append(p.getLength()).append(" byte packet")
					.toString());
		}

		// Only getLength() bytes from the packet's offset are copied into a new buffer, and flip
		// sets position 0 and limit to that length, so the connection sees exactly the payload.
		ByteBuffer buffer = ByteBuffer.allocate(p.getLength());
		buffer.put(p.getData(), p.getOffset(), p.getLength());
		buffer.flip();

		_connection.send(buffer);

		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(new StringBuilder("[").append(_context).append(
					"] packet sent").toString());
		}
	}

	@Override
	public void setBroadcast(boolean broadcast) throws SocketException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("setBroadcast() NOT IMPLEMENTED");
		}
	}

	@Override
	public synchronized void setReceiveBufferSize(int size)
			throws SocketException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("setReceiveBufferSize() NOT IMPLEMENTED");
		}
	}

	@Override
	public void setReuseAddress(boolean reuse) throws SocketException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("setReuseAddress(): NOT IMPLEMENTED");
		}
	}

	@Override
	public synchronized void setSendBufferSize(int size) throws SocketException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("setSendBufferSize() NOT IMPLEMENTED");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("setSoTimeout() NOT IMPLEMENTED");
		}
	}

	@Override
	public void setTrafficClass(int value) throws SocketException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("setTrafficClass() NOT IMPLEMENTED");
		}
	}

	@Override
	public InetAddress getInetAddress() {
		// The address getters read the connection, not the superclass socket; this one and getPort
		// report the remote end.
		return _connection.getRemoteAddress().getAddress();
	}

	@Override
	public InetAddress getLocalAddress() {
		return _connection.getLocalAddress().getAddress();
	}

	@Override
	public int getLocalPort() {
		return _connection.getLocalAddress().getPort();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return _connection.getLocalAddress();
	}

	@Override
	public int getPort() {
		return _connection.getRemoteAddress().getPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return _connection.getRemoteAddress();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onData(ByteBuffer bb) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(new StringBuilder("[").append(_context).append("] ")
					.append(bb.remaining()).append(" bytes received")
					.toString());
		}
		synchronized (_receivedDatagrams) {
			// The buffer is queued as given, without a copy, and receive reads it from its current
			// position. A single notify is enough because only one buffer is added.
			_receivedDatagrams.add(bb);
			_receivedDatagrams.notify();
		}
	}
}
