/*
 * Callback told when a RequestProcessor ends by response or timeout.
 */
package com.ibm.stun.client;

public interface RequestProcessorListener {
	public void requestProcessorDone(RequestProcessor requestProcessor);
}
