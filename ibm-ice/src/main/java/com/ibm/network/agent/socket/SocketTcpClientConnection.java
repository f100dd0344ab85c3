/*
 * Wraps one blocking TCP socket with two daemon threads. Reader appends incoming bytes to a
 * growable buffer and hands it to MessageHandler. Writer drains a queue that send fills. The
 * queue's monitor links send and close to Writer, and a null entry ends the connection: Writer
 * closes the socket, which makes Reader's blocking read throw and end. Between passes, _buff holds
 * the received bytes not yet consumed, in read mode.
 */
package com.ibm.network.agent.socket;

import com.ibm.network.agent.connectivity.ConnectionListener;
import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.DataUtils;
import com.ibm.network.agent.connectivity.MessageHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketTcpClientConnection extends SocketClientConnection {
	private static final String CLASS_NAME = SocketTcpClientConnection.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	protected Socket _socket;
	/**
	 * Flipping a fresh buffer leaves it empty in read mode (limit 0), so the first compact keeps
	 * nothing.
	 */
	ByteBuffer _buff = (ByteBuffer) ByteBuffer.allocate(4096).flip();
	byte[] _readBuf = new byte[4096];
	/**
	 * Outgoing buffers in send order, guarded by its own monitor; a null entry means close.
	 */
	List<ByteBuffer> _queue = new ArrayList<ByteBuffer>();

	public SocketTcpClientConnection(Socket socket) {
		this(socket, null);
	}

	/** an accepted connection, announced before it starts reading so that no data comes before its listener */
	SocketTcpClientConnection(Socket socket, ConnectivityListener announceTo) {
		_socket = socket;
		if (announceTo != null) {
			announceTo.connectionCreated(this);
		}
		start();
	}

	protected SocketTcpClientConnection(
			InetSocketAddress destination,
			ConnectionListener listener) throws IOException {
		// The listener is set before start so Reader and Writer see it from their first pass.
		this.setListener(listener);
		try {
			// Resolves the host name and blocks until connected. On failure the exception is
			// rethrown and no threads are started.
			_socket = new Socket(destination.getHostName(), destination.getPort());
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		start();
		if (_listener != null) {
			_listener.onConnected(this);
		}		
	}

	public InetSocketAddress getLocalAddress() {
		return ( InetSocketAddress)_socket.getLocalSocketAddress();	}
	public InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress) _socket.getRemoteSocketAddress();
	}
	public boolean isSecured() {
		return false;
	}
	public boolean isStream() {
		return true;
	}

	/**
	 * The buffer is not copied: Writer reads it later through array(), so it must be array-backed
	 * and left unchanged until written. Passing null acts like close.
	 */
	public void send(ByteBuffer data) {
		synchronized(_queue) {
			_queue.add(data);
			_queue.notify();
		}
	}

	private void start() {
		Reader readerThread = new Reader();
		readerThread.setDaemon(true);
		readerThread.start();
		Writer writerThread = new Writer();
		writerThread.setDaemon(true);
		writerThread.start();
	}

	private class Reader extends Thread {
		public void run() {
			try {
				InputStream in = _socket.getInputStream();
				while (true) {
					// Blocks for up to 4096 bytes.
					int numRead = in.read(_readBuf);
					if (numRead < 0) {
						// end of stream, the peer closed the connection
						break;
					}
					if (numRead > 0) {
						synchronized(_buff) {
							// compact moves the unconsumed bytes (position to limit) to the front
							// and switches to write mode.
							_buff.compact();
							// make sure that the buffer can hold the new data
							if (_buff.capacity()-_buff.position() < numRead) {
								// since we know more bytes are already read, allocate to full buffer size
								ByteBuffer tempBuff = ByteBuffer.allocate(_buff.capacity()+numRead);
								_buff.flip();
								tempBuff.put(_buff);
								_buff = tempBuff;
							}
							// add new data to the buffer
							_buff.put(_readBuf, 0, numRead);
							// Back to read mode: position 0, limit at the end of all unconsumed
							// bytes.
							_buff.flip();
						} // end of sync block
						if (logger.isLoggable(Level.FINER)) {
							logger.finer("SocketTcpClientConnection.Reader.run After reading: " + 
									DataUtils.byteBufferToString(_buff));
						}
						logger.info("Calling worker " + numRead);
						// Runs outside the lock on the live buffer; the position it leaves decides
						// what the next compact keeps, and bytes before it are discarded.
						MessageHandler.processData(SocketTcpClientConnection.this, _listener, _buff);
					}
				} //end of while
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class Writer extends Thread {
		public void run() {
			try {
				OutputStream out = _socket.getOutputStream();
				while (true) {
					synchronized(_queue) {
						// Waits only when nothing is queued; send and close notify after adding.
						if (_queue.isEmpty()) {
							_queue.wait();
						}
						// Drains every queued buffer while holding the lock, so send and close
						// block until the batch has been written.
						while (!(_queue.isEmpty())) {
							ByteBuffer buf = _queue.remove(0);
							if (buf == null) {
								_socket.close();
								return;
							}
							if (logger.isLoggable(Level.FINER)) {
								logger.finer("SocketTcpClientConnection.Writer.run" +
										" Sending: " +
										DataUtils.byteBufferToString(buf));
							}
							// Writes the remaining bytes straight from the backing array without
							// moving the buffer's position.
							out.write(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
						} // end of while
					} // end of sync block

					// Fires once per drained batch, not once per buffer, and outside the lock.
					if (_listener != null) {
						_listener.onSendCompleted(SocketTcpClientConnection.this);
					}
				} // end of while
			} catch (IOException e) {
				e.printStackTrace();
				try {
					_socket.close(); // no later close() reaches it once this thread is gone
				} catch (IOException e1) {
					// already closed
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns before the socket is closed; buffers queued earlier are still written first.
	 */
	public void close() {
		synchronized(_queue) {
			_queue.add(null);
			_queue.notify();
		}
	}

	/**
	 * The live receive buffer, which Reader mutates and replaces when it grows.
	 */
	public ByteBuffer getData() {
		return _buff;
	}

}
