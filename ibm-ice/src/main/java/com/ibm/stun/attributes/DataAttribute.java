package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class DataAttribute extends OpaqueAttribute {

    /**
     * Create a STUN DATA attribute with the specified data
     *
     * @param data the data to set
     */
    public DataAttribute( byte[] data ) {
        super( AttributeType.DATA, data );
    }

    /**
     * Create a STUN DATA attribute
     */
    public DataAttribute( ByteBuffer value, int len ) {
        super( AttributeType.DATA, value, len );
    }

    /**
     * Add a Data attribute and value to the buffer.
     * The value will be padded to a multiple of 4
     *
     * @param buffer the buffer to add the attribute to
     * @param data the data
     */
    public static void dump( ByteBuffer buffer, ByteBuffer data ) {
        int len = data.remaining();
        // The header carries the unpadded length, and the padding follows it.
        StunAttribute.dump( buffer, AttributeType.DATA, (short) len );
        // This consumes data, so its position ends at its limit.
        buffer.put( data );
        int remaining = len % 4;
        if ( remaining > 0 ) {
            // Padding only advances the position without writing, so the pad bytes keep whatever
            // the buffer already held. For example, len 5 gives remaining 1, and skipping 3
            // reaches 8.
            buffer.position( buffer.position() + 4 - remaining );
        }
    }

    /**
     * Add a Data attribute and value to the buffer.
     * The value will be padded to a multiple of 4
     *
     * @param buffer the buffer to add the attribute to
     * @param data the data
     */
    public static void dump( ByteBuffer buffer, byte[] data ) {
        int len = data.length;
        // Lengths above 65535 wrap when cast to short.
        StunAttribute.dump( buffer, AttributeType.DATA, (short) len );
        buffer.put( data );
        int remaining = len % 4;
        if ( remaining > 0 ) {
            buffer.position( buffer.position() + 4 - remaining );
        }
    }

    /**
     * Returns the data value
     */
    public byte[] getData() {
        return getValue();
    }
}
