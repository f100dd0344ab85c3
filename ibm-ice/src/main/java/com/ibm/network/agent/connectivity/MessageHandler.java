package com.ibm.network.agent.connectivity;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands received data to the listener of the connection it came on.
 */
public class MessageHandler {
	private static final Logger logger = Logger.getLogger(MessageHandler.class.getName());

	public static void processData(ClientConnection connection, ConnectionListener listener, ByteBuffer data) {
		// Data that arrives while no listener is set is not delivered; this only logs a warning.
		if (listener == null) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("No listener for data received on: " + connection);
			}
			return;
		}
		listener.onData(connection, data);
	}
}
