package com.ibm.collaboration.realtime.multimedia.ice.util;

import java.net.DatagramPacket;

/**
 * Called by {@link DatagramPacketReader} with each {@link DatagramPacket} it receives.
 */
public interface DatagramPacketListener
{
    /**
     * Runs on the reader's thread. The packet and its buffer are reused once this returns, so data
     * to keep must be copied, and anything thrown here is ignored.
     */
    public void receive(DatagramPacket packet);
}
