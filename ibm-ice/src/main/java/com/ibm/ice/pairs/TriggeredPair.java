/*
 * Calls shared by Pair and ValidPair, so either can be triggered: send a check, set state, read
 * priority and component.
 */
package com.ibm.ice.pairs;

public interface TriggeredPair {

	public abstract void sendConnectivityCheck();

	public abstract void setState(Pair.PairState state);

	public abstract long getPriority();

	public abstract int getComponentId();

}
