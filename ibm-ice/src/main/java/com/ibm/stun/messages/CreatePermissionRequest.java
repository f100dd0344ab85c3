/*
 * Builds a CreatePermission request that carries the peer's address as XOR-PEER-ADDRESS.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.XorPeerAddressAttribute;

import java.net.InetSocketAddress;

public class CreatePermissionRequest extends StunRequest {

	protected CreatePermissionRequest() {
		super(MessageType.CREATE_PERMISSION_REQUEST);
	}


	public static CreatePermissionRequest createRequest(InetSocketAddress peerAddress) {
		CreatePermissionRequest createPermissionRequest = new CreatePermissionRequest();
		createPermissionRequest.init();
		// The address is stored plain here; masking happens when the attribute is dumped with the
		// transaction ID.
		createPermissionRequest.addAttribute(new XorPeerAddressAttribute(peerAddress.getAddress().getAddress(), peerAddress.getPort()));
		return createPermissionRequest;
	}
}
