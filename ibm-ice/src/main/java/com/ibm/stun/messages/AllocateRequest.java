/*
 * Builds an allocate request that asks for a UDP relay. The address family, lifetime, even-port
 * and reservation-token attributes are added according to the caller's arguments.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.EvenPortAttribute;
import com.ibm.stun.attributes.LifetimeAttribute;
import com.ibm.stun.attributes.RequestedAddressTypeAttribute;
import com.ibm.stun.attributes.RequestedTransportAttribute;
import com.ibm.stun.attributes.ReservationTokenAttribute;

public class AllocateRequest extends StunRequest {

	protected AllocateRequest() {
		super(MessageType.ALLOCATE_REQUEST);
	}
	
	/**
	 * Answers true for this request type, as RefreshRequest does.
	 */
	protected static boolean addSoftware() {
		return true;
	}
	
	public static AllocateRequest createRequest(int timeToExpire, boolean even, boolean reserve, byte[] reservationToken, boolean isIpv6) {
		AllocateRequest allocateRequest = new AllocateRequest();
		allocateRequest.init();
		
		//17 = UDP
		allocateRequest.addAttribute(new RequestedTransportAttribute(RequestedTransportAttribute.TRANSPORT_UDP));
		// One address family attribute is added on every call: IPv6 when isIpv6, IPv4 otherwise.
		if (isIpv6)
			allocateRequest.addAttribute(new RequestedAddressTypeAttribute(RequestedAddressTypeAttribute.IPv6));
		else
			allocateRequest.addAttribute(new RequestedAddressTypeAttribute(RequestedAddressTypeAttribute.IPv4));
		// A zero or negative timeToExpire leaves out LIFETIME, unlike RefreshRequest, which skips
		// it only for -1.
		if (timeToExpire > 0) {
			allocateRequest.addAttribute(new LifetimeAttribute(timeToExpire));
		}
		if (even)
			allocateRequest.addAttribute(new EvenPortAttribute(reserve));
		// A null token leaves out RESERVATION-TOKEN; reserve only matters when even is true.
		if (reservationToken != null)
			allocateRequest.addAttribute(new ReservationTokenAttribute(reservationToken));
		
		return allocateRequest;
	}
}
