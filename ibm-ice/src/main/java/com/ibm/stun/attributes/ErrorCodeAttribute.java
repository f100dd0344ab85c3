/*
 * Holds an ERROR_CODE value: 2 zero bytes, a class byte, a number byte and a UTF-8 reason phrase,
 * padded to a multiple of 4. The code is stored as one number, class times 100 plus number, and
 * split again when written.
 */
package com.ibm.stun.attributes;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ErrorCodeAttribute extends StunAttribute {

    private short _code;

    private String _reasonPhrase;
    
    ErrorCodeAttribute( short code, String reasonPhrase ) {
        super( AttributeType.ERROR_CODE );
        _code = code;
        _reasonPhrase = reasonPhrase;
    }

    ErrorCodeAttribute( ByteBuffer value, int len ) {
        super( AttributeType.ERROR_CODE );
        load(value, len);
    }
    
    private void load(ByteBuffer value, int len) {
        value.getShort();  // padding
        // The class and number bytes are combined, so bytes 4 and 20 give 420; the bytes are read
        // as signed values.
        _code = (short) ( ( value.get() * 100 ) + value.get() );       
        // len is the declared value length, which includes the 4 fixed bytes; a negative or
        // oversized reason length throws before any array is allocated.
        int reasonLength = len - 4;
        if ( reasonLength < 0 || reasonLength > value.remaining() ) {
            throw new BufferUnderflowException();
        }
        byte[] reasonBytes = new byte[ reasonLength ];
        value.get( reasonBytes );
        _reasonPhrase = new String(reasonBytes, StandardCharsets.UTF_8);
        
        // skip the pad bytes
        int remaining = len % 4;
        // Skips padding up to the next multiple of 4, so len 15 skips 1 byte; since len and the
        // reason length differ by 4, both give the same remainder.
        if ( remaining > 0 ) {
            for (int i = 0;  i < ( 4 - remaining ); i++ ){
                value.get();
            }
        }
    }  

    /**
     * Creates an Error Code  attribute in the buffer
     */
    @Override
    public void dump( ByteBuffer buffer ) {        
        dump(buffer, _code, _reasonPhrase);
    }

    /**
     * Creates an Error Code  attribute in the buffer
     */
    public static void dump( ByteBuffer buffer, short code, String errorMessage ) {
        
        byte[] messageBytes = errorMessage.getBytes( StandardCharsets.UTF_8 );
        int messageLength = messageBytes.length;        
        // The declared length is the reason bytes plus 4 and does not include the padding written
        // below.
        StunAttribute.dump( buffer, AttributeType.ERROR_CODE, (short) (messageLength+4) );
        
        // leading bytes (should be zero)
        buffer.put( (byte) 0 );
        buffer.put( (byte) 0 );
        
        // code class
        buffer.put( (byte) ( code / 100 ) );

        // code number
        buffer.put( (byte) ( code % 100 ) );

        // message as bytes
        buffer.put( messageBytes );
        
        // padding to the next 4
        int remaining = messageLength % 4;
        // Padding uses 0x20 bytes; an 11-byte message gets one padding byte, so 12 value bytes
        // follow the 4 fixed bytes.
        if ( remaining > 0 ) {
            for (int i = 0;  i < ( 4 - remaining ); i++ ){
                buffer.put( (byte) 0x20);
            }
        } 
    }

    /**
     * Returns the error code
     */
    public short getCode() {
        return _code;
    }

    public int getCodeClass() {
        return _code / 100;
    }
    
    public int getCodeNumber() {
        return _code % 100;
    }    
    
    /**
     * Returns the error code reason phrase
     */
    public String getReasonPhrase() {
        return _reasonPhrase;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer( super.toString() );
        sb.append("Code: ").append(_code);
        sb.append(" Reason: ").append(_reasonPhrase);
        return sb.toString();
    }

    @Override
    public short getSize() {
        // The unpadded value length, which matches the length written in the header.
        return (short) (4+_reasonPhrase.getBytes( StandardCharsets.UTF_8 ).length);
    }
    
    public static int getSize( short code, String errorMessage ) {
        int messageLength = errorMessage.getBytes( StandardCharsets.UTF_8 ).length;
        // padded to the next 4
        messageLength = ((( messageLength - 1) / 4 ) + 1) * 4;
        return 8+messageLength;
    }    

}
