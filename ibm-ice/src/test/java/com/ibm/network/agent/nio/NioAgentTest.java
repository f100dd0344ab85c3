/*
 * Runs the shared UDP exchange check against NioAgent and checks that a UDP server connection
 * holds its port while open and frees it on close. A fresh agent is built before each test.
 */
package com.ibm.network.agent.nio;

import static com.ibm.network.agent.connectivity.AnnouncedPeers.LOOPBACK;
import static org.junit.Assert.fail;

import com.ibm.network.agent.connectivity.AnnouncedPeers;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;

public class NioAgentTest {
	private NioAgent _agent;

	@Before
	public void setUp() throws Exception {
		_agent = new NioAgent();
	}

	@Test
	public void udpServerAndClientExchangeDataBothWays() throws Exception {
		AnnouncedPeers.checkUdpExchange(_agent);
	}

	@Test
	public void closeReleasesTheServerPort() throws Exception {
		// No listener is given, since no peer ever sends here.
		ServerConnection server = _agent.createServerConnection("udp", LOOPBACK, null);
		InetSocketAddress address = server.getServerAddress();
		// Binding the server's address while it is open must throw BindException.
		try {
			new DatagramSocket(address).close();
			fail("the server connection does not hold its port");
		} catch (BindException expected) {
		}
		server.close();
		// After close the same address must bind again.
		new DatagramSocket(address).close();
	}
}
