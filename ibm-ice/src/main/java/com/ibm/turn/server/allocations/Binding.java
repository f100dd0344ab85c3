package com.ibm.turn.server.allocations;

import java.net.InetSocketAddress;

/**
 * A channel binding of an allocation (RFC 5766 section 11): a channel number
 * bound to a peer address until its lifetime runs out.
 */
public class Binding {

	/** channel bindings last 10 minutes unless refreshed */
	static final long BINDING_LIFETIME = 600 * 1000;

	private int _channelNumber;
	private InetSocketAddress _address;
	private long _expiry;

	Binding(int channelNumber, InetSocketAddress address) {
		_channelNumber = channelNumber;
		_address = address;
		// Creating a binding starts its lifetime.
		refreshBinding();
	}

	public int getChannelNumber() {
		return _channelNumber;
	}

	public InetSocketAddress getAddress() {
		return _address;
	}

	public void refreshBinding() {
		// Each refresh moves the expiry 600000 ms past now.
		_expiry = System.currentTimeMillis() + BINDING_LIFETIME;
	}

	boolean isExpired() {
		// Expired from the exact expiry instant on.
		return System.currentTimeMillis() >= _expiry;
	}

	public String toString() {
		return "Channel: " + _channelNumber + " Peer: " + _address;
	}
}
