/*
 * Other threads never touch the selector directly. register, changeOps and cancel queue a
 * ChangeRequest and wake the selector, and the selector thread applies the queue at the top of
 * each loop before it blocks in select. On readiness, the thread calls the NioServerConnection
 * attached at registration. cancel blocks the calling thread on a latch until the deregistration
 * has been applied.
 */
package com.ibm.network.agent.nio;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectionFactory;
import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Network agent over java.nio: one selector thread serves the channels of its
 * server connections and calls their onRead() / onWrite() on readiness.
 * Supports the UDP transport.
 */
public class NioAgent implements ConnectionFactory, Runnable {
	private static final String CLASS_NAME = NioAgent.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private Selector _selector;
	private Thread _selectorThread;
	// changes asked by other threads, applied by the selector thread
	private List<ChangeRequest> _changes = new LinkedList<ChangeRequest>();

	public NioAgent() throws IOException {
		_selector = Selector.open();
		// A daemon thread, so it does not keep the JVM alive.
		_selectorThread = new Thread(this, "NioAgent");
		_selectorThread.setDaemon(true);
		_selectorThread.start();
	}

	public ClientConnection createClientConnection(
			String transport,
			InetSocketAddress address,
			ConnectionListener listener) throws IOException {
		if (!"udp".equalsIgnoreCase(transport)) {
			return null;
		}
		// Each client connection gets its own port-0 socket with no connectivity listener.
		ServerConnection serverConnection = createServerConnection(transport, new InetSocketAddress(0), null);
		return serverConnection.createConnection(address, listener);
	}

	public ServerConnection createServerConnection(
			String transport,
			InetSocketAddress address,
			ConnectivityListener listener) throws IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Creating server connection: " + transport + "/" + address);
		}
		if (!"udp".equalsIgnoreCase(transport)) {
			return null;
		}
		NioUdpServerConnection serverConnection = new NioUdpServerConnection(this, address);
		serverConnection.setListener(listener);
		return serverConnection;
	}

	/**
	 * The connection becomes the key's attachment, which run casts back to dispatch reads and
	 * writes.
	 */
	public void register(SelectableChannel channel, int ops, NioServerConnection connection) {
		addChange(new ChangeRequest(channel, ops, connection));
	}

	/**
	 * A null connection marks an interest change rather than a registration. It is ignored if the
	 * channel has no valid key.
	 */
	public void changeOps(SelectableChannel channel, int ops) {
		addChange(new ChangeRequest(channel, ops, null));
	}

	/**
	 * Cancels the channel's registration; called off the selector thread, it
	 * returns once the channel is deregistered, so that closing it frees its port at once.
	 * The deregistration is queued after any registration still queued for the channel.
	 */
	public void cancel(SelectableChannel channel) {
		// On the selector thread, waiting on a latch would deadlock, because that thread is the
		// one that counts it down. The key is cancelled directly and deregistered at the next
		// select.
		if (Thread.currentThread() == _selectorThread) {
			SelectionKey key = channel.keyFor(_selector);
			if (key != null) {
				key.cancel();
			}
			return;
		}
		ChangeRequest change = new ChangeRequest(channel, 0, null);
		// The latch tells applyChanges that this is a deregistration.
		change._deregistered = new CountDownLatch(1);
		addChange(change);
		try {
			// The wait is bounded and its result ignored, so if the selector thread has stopped,
			// the caller goes on after 5 seconds.
			change._deregistered.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void addChange(ChangeRequest change) {
		synchronized (_changes) {
			_changes.add(change);
		}
		// Makes a blocked select return, or the next one return at once, so the change is applied
		// without waiting for traffic.
		_selector.wakeup();
	}

	/**
	 * Runs only on the selector thread, and holds the lock so that adders wait until the queue is
	 * applied and cleared.
	 */
	private void applyChanges() {
		synchronized (_changes) {
			for (ChangeRequest change : _changes) {
				try {
					if (change._deregistered != null) {
						SelectionKey key = change._channel.keyFor(_selector);
						if (key != null) {
							key.cancel();
							// a select deregisters the cancelled keys
							_selector.selectNow();
						}
						change._deregistered.countDown();
					} else if (change._connection != null) {
						// Registering a channel that is already closed throws
						// ClosedChannelException, which is caught so that the rest of the queue is
						// still applied.
						change._channel.register(_selector, change._ops, change._connection);
					} else {
						SelectionKey key = change._channel.keyFor(_selector);
						if (key != null && key.isValid()) {
							key.interestOps(change._ops);
						}
					}
				} catch (ClosedChannelException e) {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Channel closed before registration: " + change._channel);
					}
				} catch (IOException e) {
					if (logger.isLoggable(Level.WARNING)) {
						logger.warning("Unable to deregister " + change._channel + ": " + e);
					}
				}
			}
			_changes.clear();
		}
	}

	public void run() {
		while (true) {
			try {
				applyChanges();
				_selector.select();
				Iterator<SelectionKey> keys = _selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					// The selector never empties the selected set itself, so a key left in it
					// would be handled again.
					keys.remove();
					NioServerConnection connection = (NioServerConnection) key.attachment();
					try {
						if (key.isValid() && key.isReadable()) {
							connection.onRead();
						}
						// Checked again because onRead may have closed the channel and invalidated
						// the key.
						if (key.isValid() && key.isWritable()) {
							connection.onWrite();
						}
					} catch (IOException e) {
						if (logger.isLoggable(Level.WARNING)) {
							logger.warning("I/O error on " + connection + ": " + e);
						}
					} catch (RuntimeException e) {
						// a listener failed: the thread goes on serving the other channels
						logger.log(Level.SEVERE, "Error while handling " + connection, e);
					}
				}
			} catch (IOException e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.log(Level.SEVERE, "Selector failed", e);
				}
				return;
			}
		}
	}

	/**
	 * Latch set means deregister; connection set means register with _ops; neither means change
	 * the interest ops.
	 */
	private static class ChangeRequest {
		SelectableChannel _channel;
		int _ops;
		NioServerConnection _connection;
		CountDownLatch _deregistered;

		ChangeRequest(SelectableChannel channel, int ops, NioServerConnection connection) {
			_channel = channel;
			_ops = ops;
			_connection = connection;
		}
	}
}
