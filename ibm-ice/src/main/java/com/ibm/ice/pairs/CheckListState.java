/*
 * Lifecycle states a check list can take, from not initialized to closed.
 */
package com.ibm.ice.pairs;

public enum CheckListState {
	Not_Initialized, Frozen, Running, Completed, Failed, Closed
}
