/*
 * Holds a CHANNEL_NUMBER value: a 2-byte channel number followed by 2 reserved bytes, so both load
 * and dump handle 4 value bytes.
 */
package com.ibm.stun.attributes;

import java.nio.ByteBuffer;

public class ChannelNumberAttribute extends StunAttribute {

    private short _channelNumber;
    
    ChannelNumberAttribute(  short channelNumber ) {
        super(AttributeType.CHANNEL_NUMBER );
        _channelNumber = channelNumber;
    }
    
    ChannelNumberAttribute(  ByteBuffer buffer ) {
        super(AttributeType.CHANNEL_NUMBER );
        load( buffer );        
    }
    
    public void load( ByteBuffer buffer ){
        _channelNumber = buffer.getShort();
        // Skips the two reserved bytes so the buffer ends positioned after this attribute.
        buffer.getShort();
    }

    @Override
    public void dump( ByteBuffer buffer ) {
        dump( buffer, _channelNumber );
    }
    
    /**
     * Adds a ChannelNumber attribute to the buffer based on the supplied
     * channel number.
     */
    public static void dump( ByteBuffer buffer, int channelNumber ) {
        // Only the low 16 bits of the int are written; the header length is 4 and covers the
        // reserved bytes.
        StunAttribute.dump( buffer, AttributeType.CHANNEL_NUMBER,  (short) 4 );
        buffer.putShort( (short) channelNumber );
        buffer.putShort( (short) 0 );
    }

    @Override
    public short getSize() {
        return 4;
    }
    
    public short getChannelNumber(){
        return _channelNumber;
    }
    
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer( super.toString() );
        sb.append( _channelNumber );
        return sb.toString();
    }
}
