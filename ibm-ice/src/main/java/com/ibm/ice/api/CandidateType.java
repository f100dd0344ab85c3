/*
 * Enumerates the candidate kinds a candidate can carry: host, srflx, prflx, relay.
 */
package com.ibm.ice.api;

public enum CandidateType {

  host, srflx, prflx, relay;

}
