package com.ibm.ice.api;

import java.nio.ByteBuffer;
import java.util.Map;

public interface MediaSessionListener {
    
    /**
     * Notifies that ICE negotiation has failed for the media session.
     * 
     * @param ms
     *          session which failed ICE negotiation
     */
    
    public void mediaSessionNegotiationFailed(MediaSession ms);
    /**
     * Notifies that connectivity check has finished successfully for the media
     * session and it's ready to exchange data.
     * @param ms
     *          this media session whose connectivity checked has finished
     *          successfully
     */
    public void mediaSessionReadyToUse(MediaSession ms, Map<Integer, ? extends ICandidate> candidates);
    
    /**
     * Called once for each buffer of data received on the given component of the session.
     */
    public void dataReceived(MediaSession ms, int componentID, ByteBuffer dataBuff);
      
    /**
     * Delivers the new set of selected local candidates, in the same map form as
     * mediaSessionReadyToUse.
     */
    public void selectedLocaCandidatesChanged(MediaSession ms, Map<Integer, ? extends ICandidate> candidates);


}
