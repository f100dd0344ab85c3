/*
 * Parses and serializes STUN messages. Incoming bytes go through createStunMessage, which peeks at
 * the type, creates the matching subclass and calls load. load walks the header and attributes,
 * checks MESSAGE-INTEGRITY with a key found through the Usage and PasswordsManager, and records
 * unknown comprehension-required attribute types. Outgoing messages call one of the init variants,
 * then addAttribute, then toByteBuffer. The static helpers classify and frame raw bytes before
 * parsing: STUN or ChannelData, and whether the whole message has arrived.
 */
package com.ibm.stun.messages;

import com.ibm.network.agent.connectivity.ClientConnection;
import com.ibm.stun.attributes.FingerprintAttribute;
import com.ibm.stun.attributes.MessageIntegrityAttribute;
import com.ibm.stun.attributes.NonceAttribute;
import com.ibm.stun.attributes.RealmAttribute;
import com.ibm.stun.attributes.StunAttribute;
import com.ibm.stun.attributes.StunAttribute.AttributeType;
import com.ibm.stun.attributes.UserNameAttribute;
import com.ibm.stun.attributes.XorAddressAttribute;
import com.ibm.stun.utils.AuthenticationManager;
import com.ibm.stun.utils.PasswordsManager;
import com.ibm.stun.utils.SecurityUtils;
import com.ibm.stun.utils.TransactionId;
import com.ibm.stun.utils.Usage;
import com.ibm.stun.utils.Usage.AuthenticationType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public abstract class StunMessage {

    /**
     * Written into header bytes 4 to 7 of built messages and compared by isStunMessage.
     */
    public static final int MagicCookie = 0x2112A442;
    protected MessageType _messageType;
    protected int _magicCookie;
    protected byte[] _transactionId = null;
    /**
     * Filled by load or addAttribute; getAttribute, getAttributes, toByteBuffer and toString
     * iterate it directly, so one of those must run first.
     */
    private List<StunAttribute> _attributes;
    protected ClientConnection _connection = null;
    private boolean _isAuthenticated = false;
    /**
     * When non-null, toByteBuffer and StunRequest.finishResponse append MESSAGE-INTEGRITY keyed
     * with it; load sets it only when a key can be derived.
     */
    byte[] _encryptionKey = null;
    /**
     * Stays null when no unknown comprehension-required attribute was seen.
     */
    private List<Short> _unknownAttributes = null;

    protected StunMessage(MessageType messageType) {
	_messageType = messageType;

    }

    /**
     * The buffer's position must be at the first header byte, and the buffer must be array-backed,
     * because the HMAC is computed over data.array() using buffer positions.
     */
    private void load(ClientConnection connection, ByteBuffer data, Usage usage, PasswordsManager psManager) {
	_connection = connection;
	int messageStartPos = data.position();
	data.getShort();
	// For example, a start of 0 and a length field of 32 give an end of 52.
	int messageEnd = messageStartPos + 20 + (data.getShort() & 0xFFFF); // original message length
	_magicCookie = data.getInt();
	_transactionId = new byte[12];
	data.get(_transactionId);
	boolean messageIntegrityReceived = false;
	_attributes = new ArrayList<StunAttribute>();
	while (data.position() < messageEnd) {
	    int attributePosition = data.position();
	    // The type is peeked with an absolute read before createAttribute consumes the attribute,
	    // so an unrecognized type can still be recorded.
	    short type = data.getShort(data.position());
	    // The loop only ends if createAttribute moves the position past every attribute, including
	    // those it returns null for.
	    StunAttribute attribute = StunAttribute.createAttribute(data, _transactionId);
	    if (attribute != null) {
		if (attribute.getType() == AttributeType.MESSAGE_INTEGRITY) {
		    messageIntegrityReceived = true;
		    // getAttribute only sees attributes already added, so USERNAME and, for long-term use,
		    // NONCE must come before MESSAGE-INTEGRITY to be used here.
		    if (_messageType.getMessageClass() == MessageClass.REQUEST || _messageType.getMessageClass() == MessageClass.INDICATION) {
			UserNameAttribute usernameAttribute = (UserNameAttribute) getAttribute(AttributeType.USERNAME);
			byte[] username = usernameAttribute == null ? null : usernameAttribute.getUserName();
			if (username != null) {
			    String password = null;
			    // Short-term keys depend only on the password. Long-term keys also need a known
			    // password and a NONCE that SecurityUtils accepts; otherwise the key stays null
			    // and the message is not authenticated.
			    if (usage.getAuthenticationType(getType().getMethod()) == AuthenticationType.SHORT_TERM) {
				password = psManager.getShortTermPassword(new String(username));
				_encryptionKey = AuthenticationManager.instance().getServerShortTermEncryptionKey(password);
			    } else {
				String uName = new String(username);
				password = psManager.getLongTermPassword(uName);
				NonceAttribute nonce = (NonceAttribute) getAttribute(AttributeType.NONCE);
				if (password != null && nonce != null && SecurityUtils.isValidNonce(nonce.getStringValue())) { // else not authenticated
				    _encryptionKey = AuthenticationManager.instance().getServerLongTermEncryptionKey(uName, password);
				}
			    }
			}

		    } else if (_messageType.getMessageClass() == MessageClass.SUCCSESS_RESPONSE) {
			// A success response is checked with the key stored for the request that has the same
			// transaction ID.
			_encryptionKey = AuthenticationManager.instance().getRequestEncryptionKey(new TransactionId(_transactionId));
		    }
		    if (_encryptionKey != null) {
			// the length field has to end at MESSAGE-INTEGRITY while the HMAC is computed
			short messageLength = data.getShort(messageStartPos + 2);
			// For example, with the message starting at 0 and MESSAGE-INTEGRITY at 40, the
			// position after a 24-byte attribute is 64. The length becomes 44 and the HMAC covers
			// the first 40 bytes.
			data.putShort(messageStartPos + 2, (short) (data.position() - messageStartPos - 20));
			byte[] hmac = SecurityUtils.calculateHmac(_encryptionKey, data.array(), messageStartPos, attributePosition - messageStartPos);
			// The original length is restored so the buffer holds the bytes as received.
			data.putShort(messageStartPos + 2, messageLength);
			if (Arrays.equals(hmac, ((MessageIntegrityAttribute) attribute).getHmac())) {
			    _isAuthenticated = true;
			}
		    }
		} else if (attribute.getType() != AttributeType.FINGERPRINT && !messageIntegrityReceived) {
		    addAttribute(attribute);
		}
	    } else {
		// Unknown types with the high bit set are comprehension-optional and are skipped silently.
		if ((type & 0x8000) == 0) { // unknown comprehension-required attribute
		    if (_unknownAttributes == null) {
			_unknownAttributes = new ArrayList<Short>();
		    }
		    _unknownAttributes.add(type);
		}
	    }
	}
    }

    /**
     * Duplicates are kept in arrival order; getAttribute returns the first one.
     */
    public void addAttribute(StunAttribute attribute) {
	if (_attributes == null) {
	    _attributes = new ArrayList<StunAttribute>();
	}
	_attributes.add(attribute);
    }

    public MessageType getType() {
	return _messageType;
    }

    /**
     * A fresh transaction ID is generated and the key is cleared, so a plain init yields a message
     * without MESSAGE-INTEGRITY.
     */
    protected void init() {
	_magicCookie = MagicCookie;
	_transactionId = TransactionId.generateTransactionId();
	_encryptionKey = null;
    }

    /**
     * The short-term key comes from the password alone; only USERNAME is added.
     */
    protected void init(String username, String password) {
	init();
	_encryptionKey = AuthenticationManager.instance().getClientShortTermEncryptionKey(password);
	addAttribute(new UserNameAttribute(username.getBytes()));
    }

    /**
     * The long-term key combines username, realm and password; USERNAME, REALM and NONCE are added
     * in that order.
     */
    protected void init(String username, String password, String nonce, String realm) {
	init();
	_encryptionKey = AuthenticationManager.instance().getClientLongTermEncryptionKey(username, realm, password);
	addAttribute(new UserNameAttribute(username.getBytes()));
	addAttribute(new RealmAttribute(realm));
	addAttribute(new NonceAttribute(nonce));
    }

    /**
     * The exact size is computed first so the buffer is allocated once; MESSAGE-INTEGRITY space is
     * reserved only when a key is set.
     */
    public ByteBuffer toByteBuffer() {
	boolean addFingerprint = false;
	int len = 20;
	for (StunAttribute attribute : _attributes) {
	    len += attribute.getDumpedSize();
	}
	if (_encryptionKey != null) {
	    len += MessageIntegrityAttribute.getMessageIntegritySize();
	}
	if (addFingerprint) {
	    len += FingerprintAttribute.getFingerprintSize();
	}
	ByteBuffer message = ByteBuffer.allocate(len);
	message.putShort(_messageType.getType());
	message.putShort((short) 0);
	message.putInt(_magicCookie);
	message.put(_transactionId);
	for (StunAttribute attribute : _attributes) {
	    // XOR-encoded address attributes need the transaction ID to mask the address.
	    if (attribute instanceof XorAddressAttribute) {
		XorAddressAttribute xorAttribute = (XorAddressAttribute) attribute;
		xorAttribute.dump(message, _transactionId);
	    } else {
		attribute.dump(message);
	    }
	}
	if (_encryptionKey != null) {
	    MessageIntegrityAttribute.addMessageIntegrity(message, _encryptionKey);
	}
	if (addFingerprint) {
	    FingerprintAttribute.addFingerprint(message);
	}
	// After flip, the position is 0 and the limit equals the bytes written, ready to send.
	message.flip();
	return message;
    }

    /**
     * The type is read without moving the position, so load starts at the header. The result is
     * null for types that are not handled.
     */
    public static StunMessage createStunMessage(ClientConnection connection, ByteBuffer data, Usage usage, PasswordsManager psManager) {
	short messageType = data.getShort(data.position());
	StunMessage message = createStunMessage(messageType);
	if (message != null) {
	    message.load(connection, data, usage, psManager);
	}
	return message;
    }

    private static StunMessage createStunMessage(short messageType) {
	StunMessage message = null;
	// An unknown request or response type is rejected, but an indication of any class passes
	// through.
	if (MessageType.get(messageType) == null && MessageClass.getByType(messageType) != MessageClass.INDICATION) {
	    return null; // a request or response of a method not known here
	}
	switch (MessageClass.getByType(messageType)) {
	case REQUEST:
	    // A request method not listed here leaves message null, so the caller gets null.
	    switch (MessageMethod.getByType(messageType)) {
	    case BINDING:
		message = new BindingRequest();
		break;
	    case ALLOCATE:
		message = new AllocateRequest();
		break;
	    case REFRESH:
		message = new RefreshRequest();
		break;
	    case CREATE_PERMISSION:
		message = new CreatePermissionRequest();
		break;
	    case CHANNEL_BIND:
		message = new ChannelBindRequest();
		break;
	    }
	    break;
	case INDICATION:
	    if (MessageMethod.getByType(messageType) == MessageMethod.DATA) {
		message = new DataIndication();
	    } else {
		// Any indication whose method is not DATA becomes a SendIndication, including unknown
		// methods.
		message = new SendIndication();
	    }
	    break;
	case SUCCSESS_RESPONSE:
	    message = new SuccessResponse(MessageType.get(messageType));
	    break;
	case ERROR_RESPONSE:
	    message = new ErrorResponse(MessageType.get(messageType));
	    break;
	}
	return message;
    }

    public List<Short> getUnknownAttributes() {
	return _unknownAttributes;
    }

    public StunAttribute getAttribute(AttributeType type) {
	for (StunAttribute attr : _attributes) {
	    if (attr.getType() == type) {
		return attr;
	    }
	}
	return null;
    }

    /**
     * Returns null rather than an empty list when nothing matches.
     */
    public List<StunAttribute> getAttributes(AttributeType type) {
	List<StunAttribute> attributes = null;
	for (StunAttribute attr : _attributes) {
	    if (attr.getType() == type) {
		if (attributes == null) {
		    attributes = new ArrayList<StunAttribute>();
		}
		attributes.add(attr);
	    }
	}
	return attributes;
    }

    @Override
    public String toString() {
	StringBuffer sb = new StringBuffer(100);
	sb.append("Type: ").append(_messageType.toString());
	sb.append(" Transaction ID: ").append(Arrays.toString(_transactionId));
	sb.append(" Attributes: ");
	for (StunAttribute attr : _attributes) {
	    sb.append('[').append(attr.toString()).append(']');
	}
	return sb.toString();
    }

    public boolean isAuthenticated() {
	return _isAuthenticated;
    }

    public byte[] getTransactionId() {
	return _transactionId;
    }

    public ClientConnection getConnection() {
	return _connection;
    }

    /**
     * Checks that the top two bits are zero, that the length is a multiple of 4 and that the magic
     * cookie matches. When the complete message ends in a FINGERPRINT, its CRC must also match.
     */
    public static boolean isStunMessage(ByteBuffer data) {
	int pos = data.position();
	byte firstByte = data.get(pos);
	if ((firstByte & 0xC0) != 0) {
	    return false;
	}
	short len = data.getShort(pos + 2);
	if ((len & 0x03) != 0) {
	    return false;
	}
	int magicCookie = data.getInt(pos + 4);
	if (MagicCookie != magicCookie) {
	    return false;
	}
	// The fingerprint is checked only when the whole message is in the buffer and ends with a
	// FINGERPRINT header of length 4. For length 32, that header is at pos+44, the value at
	// pos+48, and the CRC covers 44 bytes.
	if (data.remaining() >= 20 + len && len >= 8 && data.getShort(pos + 20 + len - 8) == AttributeType.FINGERPRINT.getType() && data.getShort(pos + 20 + len - 6) == 4) {
	    CRC32 crc32 = new CRC32();
	    crc32.update(data.array(), pos, len + 20 - 8);
	    int calculatedFingerprint = (int) (FingerprintAttribute.FINGERPRINT_XOR_VALUE ^ (crc32.getValue() & 0xFFFFFFFF));
	    if (calculatedFingerprint != data.getInt(pos + 20 + len - 4)) {
		return false;
	    }
	}
	return true;
    }

    public static boolean isChannelDataMessage(ByteBuffer data) {
	int pos = data.position();
	byte firstByte = data.get(pos);
	// Any nonzero top two bits count as ChannelData: the exact opposite of the first test in
	// isStunMessage.
	if ((firstByte & 0xC0) == 0) {
	    return false;
	}
	return true;
    }

    public static boolean isCompleteMessage(ByteBuffer data) {
	int availableBytes = data.limit() - data.position();
	// At least 4 bytes are needed before the length field can be read.
	if (availableBytes >= 4) {
	    if (availableBytes >= getMessageLength(data)) {
		return true;
	    }
	}
	return false;
    }

    /** the length of the STUN or ChannelData message that starts at the buffer's position (4 bytes of it must be there) */
    public static int getMessageLength(ByteBuffer data) {
	int pos = data.position();
	// For example, a STUN length of 32 gives 52, and a ChannelData length of 10 gives 14.
	return (data.getShort(pos + 2) & 0xFFFF) + ((data.get(pos) & 0xC0) == 0 ? 20 : 4);
    }

    /**
     * Both flags return false, so finishResponse never adds SOFTWARE or FINGERPRINT.
     */
    protected static boolean addSoftware() {
	return false;
    }

    protected static boolean addFingerprint() {
	return false;
    }

    /**
     * Null when no key was derived or set.
     */
    public byte[] getEncryptionKey() {
	return _encryptionKey;
    }
}
