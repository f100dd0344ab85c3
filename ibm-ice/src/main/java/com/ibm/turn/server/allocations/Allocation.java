package com.ibm.turn.server.allocations;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ServerConnection;
import com.ibm.stun.utils.StunTimer;
import com.ibm.stun.utils.StunTimerTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A TURN allocation (RFC 5766): the relayed transport address of one client
 * (the internal connection), its permissions and channel bindings. It is
 * freed when its lifetime runs out unless refreshed.
 */
public class Allocation extends StunTimerTask {
	private static final String CLASS_NAME = Allocation.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/** permissions last 5 minutes unless refreshed */
	static final long PERMISSION_LIFETIME = 300 * 1000;
	/** the longest lifetime granted to an allocation, in seconds */
	static final int MAX_LIFETIME = 3600;

	private byte[] _transactionId;
	private ClientConnection _internalConnection;
	private ServerConnection _externalConnection;
	private byte[] _reservationToken;
	private int _lifetime;
	// permission expiry times by peer IP address
	private Map<InetAddress, Long> _permissions = new HashMap<InetAddress, Long>();
	/**
	 * Expired bindings are not removed by a timer. They are dropped when a lookup runs.
	 */
	private Map<Integer, Binding> _bindings = new HashMap<Integer, Binding>();

	Allocation(byte[] transactionId, ClientConnection internalConnection,
			ServerConnection externalConnection, byte[] reservationToken, int lifetime) {
		_transactionId = transactionId;
		_internalConnection = internalConnection;
		_externalConnection = externalConnection;
		_reservationToken = reservationToken;
		// Scheduling here means every allocation starts counting down its lifetime as soon as it
		// is built.
		setLifetime(lifetime);
	}

	public byte[] getTransactionId() {
		return _transactionId;
	}

	public ClientConnection getInternalConnection() {
		return _internalConnection;
	}

	public ServerConnection getExternalConnection() {
		return _externalConnection;
	}

	public InetSocketAddress getExternalAddress() {
		return _externalConnection.getServerAddress();
	}

	/** the relayed transport address announced to the client */
	public InetSocketAddress getPublicAddress() {
		return getExternalAddress();
	}

	/** the connection from the relay address to the peer; data the peer sends back goes to the client */
	public ClientConnection getConnection(InetSocketAddress peer) {
		// Makes a connection through the relay socket. Anything the peer sends back on it goes to
		// the shared data handler.
		return _externalConnection.createConnection(peer, AllocationManager.c_dataHandler);
	}

	public int getLifetime() {
		return _lifetime;
	}

	public void setLifetime(int lifetime) {
		// The lifetime is in seconds and capped, so a request for 7200 gets 3600. The timer takes
		// milliseconds, so 3600 becomes 3600000L.
		_lifetime = Math.min(lifetime, MAX_LIFETIME);
		StunTimer.instance().schedule(this, _lifetime * 1000L);
	}

	/** the lifetime ran out */
	public void timer() {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Allocation expired: " + this);
		}
		free();
	}

	public void free() {
		// The timer is cancelled first, so an explicit free does not run again on expiry. The
		// allocation is deregistered before its relay socket closes.
		cancel();
		AllocationManager.removeAllocation(this);
		_externalConnection.close();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Allocation freed: " + this);
		}
	}

	public byte[] getReservationToken() {
		return _reservationToken;
	}

	public synchronized void installRefreshPermission(InetSocketAddress peer) {
		// Keyed by IP address only, so one permission covers every port of that peer. A refresh
		// moves the expiry 300000 ms past now.
		_permissions.put(peer.getAddress(), System.currentTimeMillis() + PERMISSION_LIFETIME);
	}

	public synchronized boolean isPermitted(InetSocketAddress peer) {
		Long expiry = _permissions.get(peer.getAddress());
		// Denied from the exact expiry instant on, the same boundary Binding.isExpired uses.
		return expiry != null && expiry > System.currentTimeMillis();
	}

	public synchronized Binding createBinding(int channelNumber, InetSocketAddress peer) {
		Binding binding = new Binding(channelNumber, peer);
		// A binding with the same channel number is replaced.
		_bindings.put(channelNumber, binding);
		// ChannelData goes out through a connection made without a listener: make it here with one
		getConnection(peer);
		return binding;
	}

	public synchronized Binding getBindingByNumber(int channelNumber) {
		removeExpiredBindings();
		return _bindings.get(channelNumber);
	}

	public synchronized Binding getBindingByAddress(InetSocketAddress peer) {
		removeExpiredBindings();
		for (Binding binding : _bindings.values()) {
			// InetSocketAddress equality compares both IP and port.
			if (binding.getAddress().equals(peer)) {
				return binding;
			}
		}
		return null;
	}

	/**
	 * No lock is taken here. It is only called from synchronized methods.
	 */
	private void removeExpiredBindings() {
		Iterator<Binding> bindings = _bindings.values().iterator();
		while (bindings.hasNext()) {
			if (bindings.next().isExpired()) {
				bindings.remove();
			}
		}
	}

	public String toString() {
		return "Client: " + _internalConnection + " Relay: " + getExternalAddress() + " Lifetime: " + _lifetime;
	}
}
