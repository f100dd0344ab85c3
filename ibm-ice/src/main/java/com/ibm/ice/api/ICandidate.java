/*
 * Read-only contract through which callers see a candidate's addressing, kind, priority and
 * foundation.
 */
package com.ibm.ice.api;

import java.net.InetSocketAddress;

public interface ICandidate {

  int getComponentId();
  InetSocketAddress getAddress();
  CandidateType getCandidateType();
  InetSocketAddress getRelatedAddress();
  long getPriority();
  int getFoundation();

}
