package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class MappedAddressAttribute extends AddressAttribute {
    
    MappedAddressAttribute( byte[] ip, short port ) {
        // The mask turns the signed short into 0..65535, so (short) -1 becomes port 65535.
        super(AttributeType.MAPPED_ADDRESS, ip, port & 0xFFFF );
    }
    
    /**
     * Create a MappedAddressAttribute from a buffer
     * @param data the buffer
     */
    public MappedAddressAttribute( ByteBuffer data ) {
        super(AttributeType.MAPPED_ADDRESS, data );
    }

    /**
     * Adds a MappedAddress attribute to the buffer based on the supplied address.
     */
    public static void  dump( ByteBuffer buffer, byte[] ip, int port ) {
        AddressAttribute.dump( buffer, AttributeType.MAPPED_ADDRESS, ip, port );
    }       
}
