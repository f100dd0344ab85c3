/*
 * Maps the two STUN class bits to an enum and extracts them from a full message type.
 */
package com.ibm.stun.messages;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MessageClass {

	REQUEST((short)0x0),
	INDICATION((short)0x1),
	SUCCSESS_RESPONSE((short)0x2),
	ERROR_RESPONSE((short)0x3);
	
	
	short _messageClass;
	private static Map<Short, MessageClass> _lookup = new HashMap<Short, MessageClass>();
	
	static {
		for (MessageClass s : EnumSet.allOf(MessageClass.class))
			_lookup.put(s.getType(), s);
	}
	
	MessageClass(short messageClass) {
		_messageClass = messageClass;
	}
	
	public short getType() {
		return _messageClass;
	}
	
	public static MessageClass get(short cls) {
		return _lookup.get(cls);
	}
	
	public static MessageClass getByType(short messageType) {
		int cls = 0;
		
		 // Class bit 0 sits at type bit 4 and class bit 1 at type bit 8, so 0x0111 gives 1 | 2 =
		 // 3, which is ERROR_RESPONSE. All four values are mapped, so this never returns null.
		 cls = (messageType & 0x10) >> 4;
		 cls = cls | ((messageType & 0x100) >> 7);
		 return _lookup.get((short)cls);
	}
}
