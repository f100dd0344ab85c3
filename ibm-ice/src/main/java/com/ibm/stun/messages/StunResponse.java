/*
 * Abstract base for response messages; it only passes the type up.
 */
package com.ibm.stun.messages;

public abstract class StunResponse extends StunMessage {

    protected StunResponse(MessageType messageType) {
	super(messageType);
    }

}
