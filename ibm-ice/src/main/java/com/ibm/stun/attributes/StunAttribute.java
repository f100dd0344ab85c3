/*
 * Base type for STUN attributes: it maps 16-bit wire types to AttributeType, parses one attribute
 * at a time from a ByteBuffer into the matching subclass, and writes the 4-byte type/length
 * header. createAttribute expects the buffer at an attribute header and leaves it at the next one
 * when the subclass consumes its padded value. Writing expects the message header at index 0 and
 * attributes dumped in order, since each header write rewrites the message length at offset 2.
 */
package com.ibm.stun.attributes;

import com.ibm.network.agent.connectivity.DataUtils;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class StunAttribute {

	private final static String CLASS_NAME = StunAttribute.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	public enum AttributeType {
		MAPPED_ADDRESS((short) 0X0001), USERNAME((short) 0X0006), MESSAGE_INTEGRITY(
				(short) 0X0008), ERROR_CODE((short) 0X0009), UNKNOWN_ATTRIBUTES(
				(short) 0X000a), REALM((short) 0X0014), NONCE((short) 0X0015), XOR_MAPPED_ADDRESS(
				(short) 0X0020), SOFTWARE((short) 0X8022), ALTERNATE_SERVER(
				(short) 0x8023), FINGERPRINT((short) 0x8028),

		CHANNEL_NUMBER((short) 0X000C), LIFETIME((short) 0X000D), XOR_PEER_ADDRESS(
				(short) 0X0012), DATA((short) 0X0013), XOR_RELAYED_ADDRESS(
				(short) 0X0016), REQUESTED_ADDRESS_TYPE((short) 0X0017), EVEN_PORT(
				(short) 0X0018), REQUESTED_TRANSPORT((short) 0X0019), DONT_FRAGMENT(
				(short) 0X001a), RESERVATION_TOKEN((short) 0X0022),

		PRIORITY((short) 0X0024), USE_CANDIDATE((short) 0X0025), ICE_CONTROLLED(
				(short) 0X8029), ICE_CONTROLLING((short) 0X802A);

		short _type;

		/**
		 * Keyed by the raw signed short, so types above 0x7FFF such as 0x8022 are stored and found
		 * as the same negative value the wire parse yields.
		 */
		private static final Map<Short, AttributeType> _lookup = new HashMap<Short, AttributeType>();

		static {
			for (AttributeType attribute : EnumSet
					.allOf(AttributeType.class)) {
				_lookup.put(attribute.getType(), attribute);
			}
		}

		/**
		 * Returns null for any type not in the enum; createAttribute treats that as an unknown
		 * attribute.
		 */
		public static AttributeType get(short type) {
			return _lookup.get(type);
		}

		AttributeType(short type) {
			_type = type;
		}

		public short getType() {
			return _type;
		}
	}

	private AttributeType _attributeType;

	protected StunAttribute(AttributeType attributeType) {
		_attributeType = attributeType;
	}

	public AttributeType getType() {
		return _attributeType;
	}

	/**
	 * Reads the 4-byte header and hands the value to a subclass. Fixed-size types ignore len and
	 * read their own width, and DONT_FRAGMENT and USE_CANDIDATE read nothing. Returns null for an
	 * unknown type or a bad length.
	 */
	public static StunAttribute createAttribute(ByteBuffer data,
			byte[] transactionId) {
		short type = data.getShort();
		short len = data.getShort();

		// A length of 0x8000 or more reads as negative. On this early return the position is
		// already past the 4-byte header and the value is not skipped.
		if (len < 0 || data.remaining() < len) {
			// not enough data to parse the attribute
			return null;
		}

		AttributeType attributeType = AttributeType.get(type);
		if (attributeType != null) {
			switch (attributeType) {
			case MAPPED_ADDRESS:
				return new MappedAddressAttribute(data);
			case USERNAME:
				return new UserNameAttribute(data, len);
			case MESSAGE_INTEGRITY:
				return new MessageIntegrityAttribute(data, len);
			case ERROR_CODE:
				return new ErrorCodeAttribute(data, len);
			case UNKNOWN_ATTRIBUTES:
				return new UnknownAttributesAttribute(data, len);
			case REALM:
				return new RealmAttribute(data, len);
			case NONCE:
				return new NonceAttribute(data, len);
			case XOR_MAPPED_ADDRESS:
				return new XorMappedAddressAttribute(data, transactionId);
			case SOFTWARE:
				return new SoftwareAttribute(data, len);
			case ALTERNATE_SERVER:
				return new AlternateServerAttribute(data);
			case FINGERPRINT:
				return new FingerprintAttribute(data);

			case CHANNEL_NUMBER:
				return new ChannelNumberAttribute(data);
			case LIFETIME:
				return new LifetimeAttribute(data);
			case XOR_PEER_ADDRESS:
				return new XorPeerAddressAttribute(data, transactionId);
			case DATA:
				return new DataAttribute(data, len);
			case XOR_RELAYED_ADDRESS:
				return new XorRelayedAddressAttribute(data, transactionId);
			case REQUESTED_ADDRESS_TYPE:
				return new RequestedAddressTypeAttribute(data);
			case EVEN_PORT:
				return new EvenPortAttribute(data);
			case REQUESTED_TRANSPORT:
				return new RequestedTransportAttribute(data);
			case DONT_FRAGMENT:
				return new DontFragmentAttribute();
			case RESERVATION_TOKEN:
				return new ReservationTokenAttribute(data, len);

			case PRIORITY:
				return new PriorityAttribute(data);
			case USE_CANDIDATE:
				return new UseCandidateAttribute();

			case ICE_CONTROLLED:
				return new IceControlledAttribute(data);
			case ICE_CONTROLLING:
				return new IceControllingAttribute(data);
			}
		}

		if (logger.isLoggable(Level.WARNING)) {
			logger.warning("Received a message with an invalid attribute type: "
					+ type + DataUtils.byteBufferToString(data));
		}

		// move to the next attribute, past the padding to 4 bytes
		data.position(Math.min(data.limit(), data.position() + ((len + 3) & ~3)));
		return null;
	}

	public abstract short getSize();

	public void dump(ByteBuffer buffer) {
		dump(buffer, _attributeType, this.getSize());
	}

	/**
	 * Before writing the header, sets the message length to everything after the 20-byte message
	 * header through the end of this padded attribute. Example: a first attribute at position 20
	 * with size 5 gives 20 - 20 + 4 + 8 = 12.
	 */
	protected static void dump(ByteBuffer buffer, AttributeType type, short size) {

		buffer.putShort(2, (short) (buffer.position()
				- 20 + 4 + ((size + 3) & ~3))); // update
									// message
									// length
									// in header
									// to reflect
									// current
									// position,
									// padding included
		buffer.putShort(type.getType());
		buffer.putShort(size);
	}

	/**
	 * The size of 4 byte aligned dumped attribute (including the attribute
	 * header data itself).
	 */
	public int getDumpedSize() {
		// Example: size 5 leaves remainder 1, padding 3, dumped size 4 + 5 + 3 = 12; size 0 gives
		// 4.
		int padding = getSize() % 4;
		if (padding > 0) {
			padding = 4 - padding;
		}

		return 4 + getSize() + padding;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(_attributeType.toString()).append(": ");
		return sb.toString();
	}
}
