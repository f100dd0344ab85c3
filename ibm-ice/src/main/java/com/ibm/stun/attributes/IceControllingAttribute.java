package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class IceControllingAttribute extends StunAttribute {

    private long _tieBraker;
    
    public IceControllingAttribute( long tieBraker ) {
        super( AttributeType.ICE_CONTROLLING ) ;
        _tieBraker = tieBraker;
    }
    
    public IceControllingAttribute( ByteBuffer data ) {
        super( AttributeType.ICE_CONTROLLING ) ;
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
     * Adds a IceControlling attribute to the buffer based on the supplied TieBraker Value.
     */
    public static void dump( ByteBuffer buffer, long tieBraker ) {
        StunAttribute.dump( buffer, AttributeType.ICE_CONTROLLING, (short) 8 );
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
