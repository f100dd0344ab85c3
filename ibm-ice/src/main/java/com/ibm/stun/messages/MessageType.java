/*
 * Lists the full 16-bit STUN message types this code handles. Each can be looked up from its wire
 * value and split into its class and method.
 */
package com.ibm.stun.messages;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MessageType {

	/**
	 * Each request r pairs with a success response r | 0x0100 and an error response r | 0x0110.
	 */
	BINDING_REQUEST((short) 0x1),
	BINDING_RESPONSE((short) 0x0101),
	BINDING_ERROR_RESPONSE((short) 0x0111),
	
	ALLOCATE_REQUEST((short) 0x3),
	ALLOCATE_RESPONSE((short)0x0103),
	ALLOCATE_ERROR_RESPONSE((short)0x0113),
	
	REFRESH_REQUEST((short)0x4),
	REFRESH_RESPONSE((short)0x0104),
	REFRESH_ERROR_RESPONSE((short)0x0114),
	
	CREATE_PERMISSION_REQUEST((short)0x8),
	CREATE_PERMISSION_RESPONSE((short)0x0108),
	CREATE_PERMISSION_ERROR_RESPONSE((short)0x0118),
	
	CHANNEL_BIND_REQUEST((short)0x9),
	CHANNEL_BIND_RESPONSE((short)0x0109),
	CHANNEL_BIND_ERROR_RESPONSE((short)0x0119),
	
	/**
	 * Indications set only the class bit at bit 4: 0x0016 is SEND and 0x0017 is DATA.
	 */
	SEND_INDICATION((short)0x0016),
	DATA_INDICATION((short)0x0017);
	short _type;
	
	private static final Map<Short, MessageType> _lookup = new HashMap<Short, MessageType>();
	
	static {
		for (MessageType s : EnumSet.allOf(MessageType.class))
			_lookup.put(s.getType(), s);
	}
	
	MessageType(short type) {
		_type = type;
	}
	
	public short getType() {
		return _type;
	}
	
	/**
	 * Returns null for a type that is not listed.
	 */
	public static MessageType get(short type) {
		return _lookup.get(type);
	}
	
	public MessageClass getMessageClass() {
		return MessageClass.getByType(_type);
	}
	
	public MessageMethod getMethod() {
		return MessageMethod.getByType(_type);
	}
}
