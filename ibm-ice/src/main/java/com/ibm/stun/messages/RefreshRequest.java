/*
 * Builds a refresh request, with an optional LIFETIME attribute.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.LifetimeAttribute;

public class RefreshRequest extends StunRequest {

	protected RefreshRequest() {
		super(MessageType.REFRESH_REQUEST);
	}
	
	protected static boolean addSoftware() {
		return true;
	}
	
	public static RefreshRequest createRequest(int timeToExpire) {
		RefreshRequest refreshRequest = new RefreshRequest();
		refreshRequest.init();
		
		// Only -1 omits LIFETIME; 0 is sent as a lifetime of zero.
		if (timeToExpire != -1)
			refreshRequest.addAttribute(new LifetimeAttribute(timeToExpire));
		return refreshRequest;
	}
}
