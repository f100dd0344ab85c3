package com.ibm.ice.impl;

import com.ibm.ice.pairs.WaitingConnectivityCheck;

import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WaitingConnections {
	
	Logger fLogger = Logger.getLogger(WaitingConnections.class.getName());
	
	// This variable holds the WaitingIceConnection that were not processed by the ConnectivityCheckEngine yet
	// (For example - the remote doesn't get an answer till this side chose the iceConnection that he chose as a component
	List<WaitingConnectivityCheck> _waitingIceConnections = new Vector<WaitingConnectivityCheck>(10);

	/**
	 * @param waiting the connectivity check to keep until it can be processed
	 */
	public void addWaitingConnection(WaitingConnectivityCheck waiting) {
		// Building the message is skipped when INFO logging is off.
		if (fLogger.isLoggable(Level.INFO))
			fLogger.info("New WaitingConnection = " + waiting.getIceConnection());
		// Duplicates are kept.
		_waitingIceConnections.add(waiting);
	}

	/**
	 * @return the waiting connectivity checks
	 */
	public List<WaitingConnectivityCheck> getWaitingConnectivityChecks() {
		// Returns the live Vector rather than a copy, so callers' removals change this holder;
		// iterating it needs synchronizing on the list.
		return _waitingIceConnections;
	}
}
