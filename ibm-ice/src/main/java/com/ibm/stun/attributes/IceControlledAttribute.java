/*
 * Holds an ICE_CONTROLLED tie-breaker: one 64-bit value, read and written as 8 bytes with the
 * buffer's getLong and putLong, so it uses the buffer's byte order. The instance dump writes the
 * stored value through the static dump, which first writes a header with length 8.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class IceControlledAttribute extends StunAttribute {
    private long _tieBreaker;
    
    public IceControlledAttribute( long tieBreaker ) {
        super( AttributeType.ICE_CONTROLLED ) ;
        _tieBreaker = tieBreaker;
    }
    
    public IceControlledAttribute( ByteBuffer data ) {
        super( AttributeType.ICE_CONTROLLED ) ;
        load(data);
    }
    
    public void load( ByteBuffer buffer ){
        // Consumes exactly 8 bytes; a buffer with fewer remaining throws BufferUnderflowException.
        _tieBreaker = buffer.getLong();
    }

    @Override
    public short getSize() {
        return 8;
    }

    @Override
    public void dump( ByteBuffer buffer ) {
        dump( buffer, _tieBreaker );
    }
    
    /**
     * Adds an IceControlled attribute to the buffer based on the supplied TieBreaker value.
     */
    public static void dump( ByteBuffer buffer, long tieBreaker ) {
        // The header length 8 matches getSize and the single putLong that follows, so no padding
        // is needed.
        StunAttribute.dump( buffer, AttributeType.ICE_CONTROLLED, (short) 8 );
        buffer.putLong( tieBreaker );
    }

    /**
     * Returns the TieBreaker value
     */
    
    public long getTieBreaker() {
        return _tieBreaker;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer( super.toString() );
        sb.append( _tieBreaker );
        return sb.toString();
    }
}
