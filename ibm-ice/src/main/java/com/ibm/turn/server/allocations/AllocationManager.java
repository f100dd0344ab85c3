package com.ibm.turn.server.allocations;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.network.agent.connectivity.ConnectivityListener;
import com.ibm.network.agent.connectivity.ServerConnection;
import com.ibm.network.agent.socket.SocketAgent;
import com.ibm.stun.attributes.EvenPortAttribute;
import com.ibm.stun.attributes.LifetimeAttribute;
import com.ibm.stun.attributes.RequestedAddressTypeAttribute;
import com.ibm.stun.attributes.ReservationTokenAttribute;
import com.ibm.stun.utils.Configuration;
import com.ibm.stun.utils.SecurityUtils;
import com.ibm.stun.utils.StunTimer;
import com.ibm.stun.utils.StunTimerTask;
import com.ibm.stun.utils.TransactionId;
import com.ibm.turn.server.DataMessageHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the TURN server's allocations, by client connection and by relayed
 * address, and makes their relay sockets on the configured relay address
 * (stun.properties: turn.relay.address, and turn.relay.ipv6.address when
 * turn.ipv6 is true).
 */
public class AllocationManager {
	private static final String CLASS_NAME = AllocationManager.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/** the lifetime of an allocation whose request has no LIFETIME, in seconds */
	private static final int DEFAULT_LIFETIME = 600;
	/** a reserved port is kept this long for the Allocate that names its token */
	private static final long RESERVATION_LIFETIME = 30 * 1000;
	private static final int MAX_PORT_TRIES = 100;

	private static SocketAgent c_agent = new SocketAgent();
	static DataMessageHandler c_dataHandler = new DataMessageHandler();
	// a peer that a relay socket has not seen yet sends data
	private static ConnectivityListener c_relayListener = new ConnectivityListener() {
		public void connectionCreated(ClientConnection connection) {
			connection.setListener(c_dataHandler);
		}
	};
	/**
	 * Both maps hold the same allocations. createAllocation puts into both and removeAllocation
	 * removes from both, under the class lock.
	 */
	private static Map<ClientConnection, Allocation> c_byConnection = new HashMap<ClientConnection, Allocation>();
	private static Map<InetSocketAddress, Allocation> c_byRelay = new HashMap<InetSocketAddress, Allocation>();
	private static Map<TransactionId, Reservation> c_reservations = new HashMap<TransactionId, Reservation>();

	public static synchronized Allocation getAllocation(ClientConnection internalConnection) {
		return c_byConnection.get(internalConnection);
	}

	public static synchronized Allocation getAllocation(InetSocketAddress relayAddress) {
		return c_byRelay.get(relayAddress);
	}

	public static boolean supportIpv6() {
		return Configuration.instance().getBooleanProperty("turn.ipv6");
	}

	/**
	 * Creates an allocation for the client.
	 *
	 * @param addressType 0 for an IPv4 relayed address, 1 for IPv6
	 * @return the allocation, or null when no relay port can be had
	 */
	public static synchronized Allocation createAllocation(int addressType, ClientConnection internalConnection,
			byte[] transactionId, LifetimeAttribute lifetime, EvenPortAttribute evenPort,
			ReservationTokenAttribute reservationToken) {
		String relayAddress = Configuration.instance().getProperty(
				addressType == RequestedAddressTypeAttribute.IPv6 ? "turn.relay.ipv6.address" : "turn.relay.address");
		ServerConnection relay = null;
		byte[] token = null;
		try {
			if (reservationToken != null) {
				// Removal makes a token single-use. An unknown or already used token gives no
				// allocation.
				Reservation reservation = c_reservations.remove(
						new TransactionId(reservationToken.getReservationToken()));
				if (reservation == null) {
					return null;
				}
				// Cancelling keeps the reservation timer from closing a relay that now belongs to
				// the allocation.
				reservation.cancel();
				relay = reservation._relay;
			} else if (evenPort != null) {
				// an even port; with R, one whose next port can be reserved too
				for (int i = 0; relay == null && i < MAX_PORT_TRIES; i++) {
					relay = createRelay(relayAddress, 0);
					boolean even = relay.getServerAddress().getPort() % 2 == 0;
					if (even && evenPort.isReserve()) {
						token = reserveNextPort(relay);
					}
					// Without R the token stays null and an even port is enough.
					if (!even || (evenPort.isReserve() && token == null)) {
						relay.close();
						relay = null;
					}
				}
			} else {
				relay = createRelay(relayAddress, 0);
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Unable to create a relay socket on " + relayAddress + ": " + e);
			}
		}
		if (relay == null) {
			return null;
		}
		// The token is set only when the next port was reserved. Otherwise it is null.
		Allocation allocation = new Allocation(transactionId, internalConnection, relay, token,
				lifetime != null ? lifetime.getLifetime() : DEFAULT_LIFETIME);
		c_byConnection.put(internalConnection, allocation);
		// Keyed by the address the relay actually bound, with its chosen port, not by the
		// configured address with port 0.
		c_byRelay.put(allocation.getExternalAddress(), allocation);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("New allocation: " + allocation);
		}
		return allocation;
	}

	static synchronized void removeAllocation(Allocation allocation) {
		c_byConnection.remove(allocation.getInternalConnection());
		c_byRelay.remove(allocation.getExternalAddress());
	}

	private static ServerConnection createRelay(String relayAddress, int port) throws IOException {
		// Relay sockets are UDP only.
		return c_agent.createServerConnection("udp", new InetSocketAddress(relayAddress, port), c_relayListener);
	}

	/** binds the port after the relay's and keeps it under a new reservation token */
	private static byte[] reserveNextPort(ServerConnection relay) {
		InetSocketAddress address = relay.getServerAddress();
		try {
			// Binds the relay's own IP at the next port. If that port is busy the IOException
			// returns null, and the caller closes the even relay and retries.
			ServerConnection next = createRelay(address.getAddress().getHostAddress(), address.getPort() + 1);
			// RFC 5766 reservation tokens are 8 bytes.
			byte[] token = SecurityUtils.generateRandom(8);
			Reservation reservation = new Reservation(new TransactionId(token), next);
			c_reservations.put(reservation._token, reservation);
			// If no Allocate takes the token within 30 s, the reserved port is closed.
			StunTimer.instance().schedule(reservation, RESERVATION_LIFETIME);
			return token;
		} catch (IOException e) {
			return null;
		}
	}

	/** a reserved relay port, released when no Allocate takes it in time */
	private static class Reservation extends StunTimerTask {
		TransactionId _token;
		ServerConnection _relay;

		Reservation(TransactionId token, ServerConnection relay) {
			_token = token;
			_relay = relay;
		}

		public void timer() {
			// Locks the same monitor as the static synchronized methods. Whoever removes the entry
			// owns the relay: either the timer, which closes it, or createAllocation, which uses
			// it.
			synchronized (AllocationManager.class) {
				if (c_reservations.remove(_token) == null) {
					return; // an Allocate took the reserved port meanwhile
				}
			}
			_relay.close();
		}
	}
}
