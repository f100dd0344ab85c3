/*
 * Receives the response matched to a sent STUN request.
 */
package com.ibm.stun.client;

import com.ibm.stun.messages.StunResponse;

public interface ResponseHandler {
	public void handleResponse(StunResponse response);
}
