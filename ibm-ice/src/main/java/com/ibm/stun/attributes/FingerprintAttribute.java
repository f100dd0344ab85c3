package com.ibm.stun.attributes;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public class FingerprintAttribute extends StunAttribute {
    
    public static final long FINGERPRINT_XOR_VALUE = 0x5354554EL;
    
    private int _crc32;
    
    FingerprintAttribute( ByteBuffer value ) {
        super( AttributeType.FINGERPRINT );
        _crc32 = value.getInt();
    }

    /**
     * Calculate the fingerprint from the buffer and add it.
     */
    public static void addFingerprint( ByteBuffer buffer ) {
        // Current position in the buffer is the output position.
        int pos = buffer.position();
        StunAttribute.dump( buffer, AttributeType.FINGERPRINT, (short) 4 );
        // Leave space for the CRC32
        buffer.putInt( 0 );
        
        // Calculate the fingerprint
        CRC32 crc32 = new CRC32();
        // The CRC covers the array from index 0 up to this attribute's header, so the message must
        // start at offset 0 of an array-backed buffer.
        crc32.update( buffer.array(), 0, pos );
        // Apply xor for the final fingerprint
        buffer.putInt( buffer.position()-4, 
                (int) ( ( crc32.getValue() ^ FINGERPRINT_XOR_VALUE ) & 0xFFFFFFFFL ));
    }
    
    /**
     * 4 value bytes plus the 4 bytes of header that getSize excludes.
     */
    public static int getFingerprintSize(){
        return 8;
    }

    @Override
    public short getSize() {
        return 4;
    }
    
    /**
     * Returns the fingerprint
     */

    public int getFingerprint() {
        return _crc32;
    }
}
