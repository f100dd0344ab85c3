/*
 * Abstract base for indication messages; it only passes the message type up.
 */
package com.ibm.stun.messages;

public abstract class StunIndication extends StunMessage {

    protected StunIndication(MessageType messageType) {
	super(messageType);
    }

}
