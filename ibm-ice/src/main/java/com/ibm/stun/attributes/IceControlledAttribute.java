package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class IceControlledAttribute extends StunAttribute {
    private long _tieBraker;
    
    public IceControlledAttribute( long tieBraker ) {
        super( AttributeType.ICE_CONTROLLED ) ;
        _tieBraker = tieBraker;
    }
    
    public IceControlledAttribute( ByteBuffer data ) {
        super( AttributeType.ICE_CONTROLLED ) ;
        load(data);
    }
    
    public void load( ByteBuffer buffer ){
        _tieBraker = buffer.getLong();
    }

    @Override
    public short getSize() {
        return 8;
    }

    @Override
    public void dump( ByteBuffer buffer ) {
        dump( buffer, _tieBraker );
    }
    
    /**
     * Adds an IceControlled attribute to the buffer based on the supplied TieBraker value.
     */
    public static void dump( ByteBuffer buffer, long tieBraker ) {
        StunAttribute.dump( buffer, AttributeType.ICE_CONTROLLED, (short) 8 );
        buffer.putLong( tieBraker );
    }

    /**
     * Returns the TieBraker value
     */
    
    public long getTieBraker() {
        return _tieBraker;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer( super.toString() );
        sb.append( _tieBraker );
        return sb.toString();
    }
}
