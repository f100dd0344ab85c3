/*
 * A flag attribute with no value bytes, so its size is 0.
 */
package com.ibm.stun.attributes;

public class DontFragmentAttribute extends StunAttribute {

    DontFragmentAttribute() {
        super( AttributeType.DONT_FRAGMENT);
    }
    
    @Override
    public short getSize() {
        return 0;
    }
}
