package com.ibm.stun.attributes;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public abstract class AddressAttribute extends StunAttribute {
    protected int _port;
    protected byte[] _ip;

    /**
     * Create a STUN address attribute with the specified IP address and port
     */
    protected AddressAttribute( AttributeType attributeType, byte[] ip, int port ) {
        super( attributeType );
        _ip = ip;
        _port = port;
    }

    /**
     * Create a STUN address attribute
     */
    protected AddressAttribute( AttributeType attributeType, InetSocketAddress address ) {
        this(attributeType, address.getAddress().getAddress(), address.getPort());
    }

    /**
     * Parse the address from a set of bytes
     */
    protected AddressAttribute( AttributeType attributeType, ByteBuffer value ) {
        super( attributeType );
        load(value);
    }
    
    public void load( ByteBuffer value ){
        value.get(); // should be 0
        byte family = value.get();
        
        // Masking reads the port as unsigned: a port of 50000 arrives as the short 0xC350, which
        // is negative, and the mask turns it back into 50000.
        _port = value.getShort() & 0xFFFF;
        
        // Only family 0x01 reads a 4-byte address; every other family value reads 16 bytes.
        _ip = new byte[family == 0x01 ? 4 : 16];
        value.get( _ip );
    }

    
    @Override
    public void dump( ByteBuffer buffer ) {
        dump( buffer, getType(), _ip, _port );
    }

    protected static void dump( ByteBuffer buffer, AttributeType type,
            byte[] ip, int port ) {
        boolean ipv6 = false;
        // Any address length other than 16 is written with the IPv4 family and an 8-byte value.
        if ( ip.length == 16 ) {
            ipv6 = true;
        }

        // The value is one zero byte, one family byte, a 2-byte port and the address: 4 + 4 = 8
        // for IPv4, 4 + 16 = 20 for IPv6.
        StunAttribute.dump( buffer, type, (short) ( ipv6 ? 20 : 8 ) );

        // leading byte (should be zero)
        buffer.put( (byte) 0 );

        // family - 0x01 = IPV4, 0x02 = IPV6
        buffer.put( (byte) ( ipv6 ? 0x02 : 0x01 ) );

        // port
        buffer.putShort( (short) port );

        // the IP
        buffer.put( ip );
    }

    /**
     * Returns the IP address for the attribute
     */
    public byte[] getIp() {
        return _ip;
    }

    /**
     * Returns the port for the attribute
     */
    public int getPort() {
        return _port;
    }

    /**
     * Returns the IP address and port for the attribute
     */
    public InetSocketAddress getAddress() {
        // The result stays null when InetAddress rejects the address length, i.e. anything other
        // than 4 or 16 bytes.
        InetSocketAddress address = null;
        try {
            address = new InetSocketAddress( InetAddress.getByAddress( _ip ),
                    _port );
        }
        catch ( UnknownHostException e ) {
            e.printStackTrace();
        }
        return address;
    }

    @Override
    public short getSize() {
        // This must match the length that dump writes into the header.
        return (short) ( _ip.length == 4 ? 8 : 20 );
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer( super.toString() );
        sb.append( getAddress().toString() );
        return sb.toString();
    }
}
