package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class AlternateServerAttribute extends AddressAttribute {
    
    /**
     * The mask turns the signed short into 0..65535, so (short) -1 becomes port 65535.
     */
    AlternateServerAttribute( byte[] ip, short port ) {
        super( AttributeType.ALTERNATE_SERVER, ip, port & 0xFFFF );
    }
    
    AlternateServerAttribute(  ByteBuffer data ) {
        super(AttributeType.ALTERNATE_SERVER, data );
    }

    /**
     * Adds an AlternateServer attribute to the buffer based on the supplied
     * address.
     */
    public static void dump( ByteBuffer buffer, byte[] ip, short port ) {
        AddressAttribute.dump( buffer, AttributeType.ALTERNATE_SERVER, ip, port );
    }
}
