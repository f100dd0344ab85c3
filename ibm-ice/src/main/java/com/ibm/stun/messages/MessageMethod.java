/*
 * Maps method numbers to an enum and rebuilds the method from a message type by dropping the
 * interleaved class bits.
 */
package com.ibm.stun.messages;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MessageMethod {

	BINDING((short)0x1),
	ALLOCATE((short)0x3),
	REFRESH((short)0x4),
	CREATE_PERMISSION((short)0x8),
	CHANNEL_BIND((short)0x9),
	SEND((short)0x6),
	DATA((short)0x7);
	
	short _method;
	private static final Map<Short, MessageMethod> _lookup = new HashMap<Short, MessageMethod>();
	
	
	static {
		for (MessageMethod s : EnumSet.allOf(MessageMethod.class))
			_lookup.put(s.getType(), s);
	}
	
	MessageMethod(short method) {
		_method = method;
	}
	
	public short getType() {
		return _method;
	}
	
	public static MessageMethod get(short method) {
		return _lookup.get(method);
	}
	
	public static MessageMethod getByType(short messageType) {
		int method = 0;
		
		// Keeps type bits 0 to 3, shifts bits 5 to 7 down one and bits 9 to 13 down two, which
		// closes the gaps at bits 4 and 8. For example, 0x0113 gives 3, ALLOCATE; methods not
		// listed give null.
		method = messageType & 0xF;
		method = method | ((messageType & 0xE0) >> 1);
		method = method | ((messageType & 0x3E00) >> 2);
		
		return _lookup.get((short)method);
	}
}
