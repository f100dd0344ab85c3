/*
 * Transport protocols a candidate can be tagged with: UDP or TCP.
 */
package com.ibm.ice.api;

public enum ProtocolType {

  UDP, TCP;

}
