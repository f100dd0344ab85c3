/*
 * Error response whose getErrorMessage formats the ERROR-CODE attribute.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.ErrorCodeAttribute;
import com.ibm.stun.attributes.StunAttribute;

public class ErrorResponse extends StunResponse {

	protected ErrorResponse(MessageType messageType) {
		super(messageType);
	}
	
	public String getErrorMessage() {
		ErrorCodeAttribute attr = null;
		// Code 400 with reason phrase Bad Request gives "400 Bad Request"; null is returned when
		// no ERROR-CODE is present.
		if ((attr = (ErrorCodeAttribute) getAttribute(StunAttribute.AttributeType.ERROR_CODE)) != null)
			return String.valueOf(attr.getCode()) + " " + attr.getReasonPhrase();
		
		return null;
	}

}
