/*
 * Builds binding requests, optionally with ICE attributes. It also writes the sender's address
 * from a received binding request into a response buffer.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.IceControlledAttribute;
import com.ibm.stun.attributes.IceControllingAttribute;
import com.ibm.stun.attributes.MappedAddressAttribute;
import com.ibm.stun.attributes.PriorityAttribute;
import com.ibm.stun.attributes.UseCandidateAttribute;
import com.ibm.stun.attributes.XorMappedAddressAttribute;

import java.nio.ByteBuffer;

public class BindingRequest extends StunRequest {

	public BindingRequest() {
		super(MessageType.BINDING_REQUEST);
	}
	
	public static BindingRequest createRequest(String username, String password, boolean isIce, int priority, boolean useCandidate, boolean isControlling,
			long tieBreaker) {
		BindingRequest bindingRequest = new BindingRequest();
		
		bindingRequest.init(username, password);
		
		// Without ICE, the request carries only what init adds from the username and password.
		if (isIce) {
			bindingRequest.addAttribute(new PriorityAttribute(priority));
			
			if (useCandidate)
				bindingRequest.addAttribute(new UseCandidateAttribute());
			
			// Exactly one of ICE-CONTROLLING and ICE-CONTROLLED is added, carrying tieBreaker.
			if (isControlling)
				bindingRequest.addAttribute(new IceControllingAttribute(tieBreaker));
			else
				bindingRequest.addAttribute(new IceControlledAttribute(tieBreaker));
		}
		
		return bindingRequest;
	}
	
	public void addMappedAddressAttribute(ByteBuffer response) {
		// The XOR form is written only when this request carried the magic cookie; otherwise the
		// plain MAPPED-ADDRESS form is used. The mask uses this request's transaction ID, which is
		// the one the client decodes with.
		if (_magicCookie == MagicCookie) {
			// The address written is the connection's remote address, taken as raw bytes plus
			// port.
			XorMappedAddressAttribute.dump(response, this._transactionId, _connection.getRemoteAddress().getAddress().getAddress() , _connection.getRemoteAddress().getPort());
		} else {
			MappedAddressAttribute.dump(response, _connection.getRemoteAddress().getAddress().getAddress() , _connection.getRemoteAddress().getPort());
		}
	}
}
