/*
 * Holds an EVEN_PORT value: one flags byte whose top bit marks the reserve flag. Load and dump
 * both handle that byte and 3 more zero bytes, which make up 4 bytes.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class EvenPortAttribute extends StunAttribute {

    /**
     * Only this bit is tested; any other flag bits read are ignored.
     */
    private static final int FLAGS_RESERVE = 0x80; // 1000 0000
    
    private boolean _reserve;
    
    public EvenPortAttribute( boolean reserve ) {
        super( AttributeType.EVEN_PORT ) ;
        _reserve = reserve;
    }
    
    public EvenPortAttribute( ByteBuffer data ) {
        super( AttributeType.EVEN_PORT ) ;
        load( data );
    }

    @Override
    public short getSize() {
        // The declared size is 1, the flags byte only; the 3 zero bytes after it are not counted.
        return 1;
    }
    
    public void load( ByteBuffer buffer ) {
        // The byte is sign-extended to an int, but masking with 0x80 still tests only that bit;
        // for example 0x80 gives true and 0x00 gives false.
        int flags = buffer.get();
        _reserve = ( flags & FLAGS_RESERVE ) != 0;
        buffer.get();
        buffer.get();
        buffer.get();
    }    

    @Override
    public void dump( ByteBuffer buffer ) {
        dump( buffer, _reserve );
    }
    
    public static void dump( ByteBuffer buffer, boolean reserve ) {
        
        byte flags = 0;
        
        if ( reserve) {
            flags |= FLAGS_RESERVE;
        }
        
        // The header declares length 1, while 4 bytes follow, which keeps the attribute aligned to
        // 4 bytes.
        StunAttribute.dump( buffer, AttributeType.EVEN_PORT , (short) 1 );
        buffer.put( flags );
        buffer.put( (byte) 0 );
        buffer.put( (byte) 0 );
        buffer.put( (byte) 0 );
    }


    
    /**
     * Returns true if next port should be reserved
     */
    public boolean isReserve() {
        return _reserve;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer( super.toString() );
        if ( _reserve ) {
            sb.append( "Reserve" );  
        }
        return sb.toString();
    }
}
