/*
 * Answers a received request over the ClientConnection it arrived on. Error responses are built
 * and sent in one call. Success responses take three steps: generateResponse gives a header, the
 * caller appends attributes, and finishResponse seals the buffer before sendResponse sends it.
 */
package com.ibm.stun.messages;

import com.ibm.stun.attributes.ErrorCodeAttribute;
import com.ibm.stun.attributes.FingerprintAttribute;
import com.ibm.stun.attributes.MessageIntegrityAttribute;
import com.ibm.stun.attributes.NonceAttribute;
import com.ibm.stun.attributes.RealmAttribute;
import com.ibm.stun.attributes.SoftwareAttribute;
import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.attributes.UnknownAttributesAttribute;
import com.ibm.stun.utils.SecurityUtils;
import com.ibm.stun.utils.Usage;
import com.ibm.stun.utils.Usage.AuthenticationType;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class StunRequest extends StunMessage {

    protected StunRequest(MessageType messageType) {
	super(messageType);
    }

    public void sendErrorMessage(int code, String errorMessage) {
	sendErrorMessage(code, errorMessage, null, null);
    }

    protected void sendErrorMessage(int code, String errorMessage, StunAttribute attribute) {
	sendErrorMessage(code, errorMessage, null, attribute);
    }

    public void sendErrorMessage(int code, String errorMessage, List<Short> attributes) {
	sendErrorMessage(code, errorMessage, attributes, null);
    }

    /**
     * OR-ing 0x0110 turns the request type into its error-response type, e.g. 0x0001 becomes
     * 0x0111. Everything must fit in 200 bytes, or the put calls throw BufferOverflowException.
     */
    protected void sendErrorMessage(int code, String errorMessage, List<Short> unknownAttributes, StunAttribute attribute) {
	ByteBuffer response = ByteBuffer.allocate(200);
	response.putShort((short) (_messageType.getType() | 0x0110));
	int lengthPosition = response.position();
	response.putShort((short) 0);
	response.putInt(_magicCookie);
	response.put(_transactionId);
	ErrorCodeAttribute.dump(response, (short) code, errorMessage);
	if (unknownAttributes != null) {
	    UnknownAttributesAttribute.dump(response, unknownAttributes);
	}
	if (attribute != null) {
	    attribute.dump(response);
	}
	// The length excludes the 20-byte header.
	response.putShort(lengthPosition, (short) (response.position() - 20));
	response.flip();
	sendResponse(response);
    }

    /**
     * A NONCE that is present but no longer valid yields 438, so the client retries with the new
     * NONCE; any other case yields 401. REALM and NONCE are included only for long-term methods.
     */
    public void sendAuthenticationError(Usage usage) {
	ByteBuffer response = ByteBuffer.allocate(200);
	response.putShort((short) (_messageType.getType() | 0x0110));
	int lengthPosition = response.position();
	response.putShort((short) 0);
	response.putInt(_magicCookie);
	response.put(_transactionId);
	NonceAttribute nonce = (NonceAttribute) getAttribute(AttributeType.NONCE);
	if (nonce != null && !SecurityUtils.isValidNonce(nonce.getStringValue())) {
	    ErrorCodeAttribute.dump(response, (short) 438, "Stale Nonce"); // the client tries again with the new NONCE
	} else {
	    ErrorCodeAttribute.dump(response, (short) 401, "Unauthorized");
	}
	if (usage.getAuthenticationType(_messageType.getMethod()) == AuthenticationType.LONG_TERM) {
	    RealmAttribute.dump(response, SecurityUtils.getRealm());
	    NonceAttribute.dump(response, SecurityUtils.getCurrentNonce());
	}
	response.putShort(lengthPosition, (short) (response.position() - 20));
	response.flip();
	sendResponse(response);
    }

    /**
     * OR-ing 0x0100 gives the success type, e.g. 0x0001 becomes 0x0101. The buffer is returned
     * unflipped with its position at 20, so the caller can append attributes.
     */
    public ByteBuffer generateResponse() {
	ByteBuffer response = ByteBuffer.allocate(200);
	short responseType = _messageType.getType();
	responseType |= 0x0100;
	response.putShort(responseType);
	response.putShort((short) 0);
	response.putInt(_magicCookie);
	response.put(_transactionId);
	return response;
    }

    public void finishResponse(ByteBuffer response) {
	if (addSoftware()) {
	    SoftwareAttribute.dump(response, "IBM Stun Server");
	}
	// The key exists only if load derived one, so only requests that carried MESSAGE-INTEGRITY get
	// one in their response.
	if (_encryptionKey != null) {
	    MessageIntegrityAttribute.addMessageIntegrity(response, _encryptionKey);
	}
	if (addFingerprint()) {
	    FingerprintAttribute.addFingerprint(response);
	}
	response.flip();
    }

    public void sendResponse(ByteBuffer response) {
	// _connection is set only by load, so this works only for requests parsed by
	// createStunMessage.
	_connection.send(response);
    }

}
