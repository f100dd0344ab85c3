package com.ibm.network.agent.connectivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Keeps what arrives on a connection. It consumes what it reads, as stream
 * connections hand over their whole unread buffer.
 */
public class CollectingListener implements ConnectionListener {
	private final ByteArrayOutputStream _received = new ByteArrayOutputStream();

	public void onData(ClientConnection connection, ByteBuffer data) {
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		synchronized (_received) {
			_received.write(bytes, 0, bytes.length);
			// Wakes any thread blocked in await so it can recheck the size.
			_received.notifyAll();
		}
	}

	/** waits (at most 5 s) until length bytes came, and returns all that came */
	public String await(int length) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		synchronized (_received) {
			// Waits again after each wake until enough bytes came or the 5 s run out; on timeout
			// it returns what it has, so the caller's assertion shows the shortfall.
			for (long left = 5000; _received.size() < length && left > 0; left = end - System.currentTimeMillis()) {
				_received.wait(left);
			}
			// Everything received since creation, not only since the last call.
			return _received.toString();
		}
	}

	public void onConnected(ClientConnection connection) {
	}

	public void onClosed(ClientConnection connection) {
	}

	public void onSendCompleted(ClientConnection connection) {
	}
}
