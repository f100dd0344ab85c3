/*
 * Holds a LIFETIME value as one 32-bit int, read and written as 4 bytes in the buffer's byte
 * order. The instance dump writes the stored value through the static dump, which first writes a
 * header with length 4.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class LifetimeAttribute extends StunAttribute {

    private int _lifetime;
    
    public LifetimeAttribute( int lifetime ) {
        super( AttributeType.LIFETIME ) ;
        _lifetime = lifetime;
    }
    
    public LifetimeAttribute( ByteBuffer data ) {
        super( AttributeType.LIFETIME );
        load( data );
    }
  
    public void load( ByteBuffer buffer ){
        // Consumes exactly 4 bytes; the value is kept as a signed int.
        _lifetime = buffer.getInt();
    }
    
    @Override
    public short getSize() {
        return 4;
    }

    @Override
    public void dump( ByteBuffer buffer ) {
        dump( buffer, _lifetime );
    }
    
    /**
     * Adds a Lifetime attribute to the buffer based on the supplied lifetime in seconds.
     */
    public static void dump( ByteBuffer buffer, int lifetime ) {
        // The header length 4 matches getSize, and the value fills a whole 4-byte unit, so no
        // padding follows.
        StunAttribute.dump( buffer, AttributeType.LIFETIME, (short) 4 );
        buffer.putInt( lifetime );
    }
    
    /**
     * Returns the Lifetime value
     */
    public int getLifetime() {
        return _lifetime;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer( super.toString() );
        
        sb.append( _lifetime );
        return sb.toString();
    }
}
