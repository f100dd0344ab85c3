package com.ibm.network.agent.socket;

import java.net.DatagramSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SocketBaseConnection {
    private static final String CLASS_NAME = SocketBaseConnection.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /** Default type of service value, overridable through the "ice.TOS" system property */
    static final int DEFAULT_TYPE_OF_SERVICE = 0xB8;

    /**
     * allow configuration of ToS
     * @param socket the socket that we set tos on
     */
    public static void setToSFlag(DatagramSocket socket) {
        // set type of service (traffic class)
        int tos = DEFAULT_TYPE_OF_SERVICE;
        try {
			// getProperty returns null when the property is unset; parseInt then throws and the
			// default stays. Only decimal parses, so "0xB8" is ignored and "184" is needed.
			tos = Integer.parseInt(System.getProperty("ice.TOS"));
        } catch (Exception e) {
        	// no op
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info("ICE ToS 0x"+Integer.toHexString(tos));
        }
        // setTrafficClass only accepts one byte, so other values are logged and not applied.
        if (tos >= 0 && tos <= 255) {
            try {
                // A failure only warns; the socket is still used without the traffic class.
                socket.setTrafficClass(tos);
            } catch (Throwable t) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("error setting ICE ToS: "+t.getMessage());
                }
            }
        } else if (logger.isLoggable(Level.WARNING)) {
            logger.warning("invalid ICE ToS 0x"+Integer.toHexString(tos));
        }
    }
}
