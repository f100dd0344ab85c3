/*
 * Concrete success response; createStunMessage gives it the parsed type.
 */
package com.ibm.stun.messages;

public class SuccessResponse extends StunResponse {

    protected SuccessResponse(MessageType messageType) {
	super(messageType);
    }

}
