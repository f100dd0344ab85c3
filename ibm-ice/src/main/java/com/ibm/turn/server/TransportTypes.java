/*
 * Lists the four combinations of UDP or TCP with IPv4 or IPv6.
 */
package com.ibm.turn.server;

public enum TransportTypes {
	
	udp_ipv6, udp_ipv4, tcp_ipv6, tcp_ipv4;
}
