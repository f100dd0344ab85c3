package com.ibm.ice.api;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public interface MediaSession {

public List <? extends ICandidate> getLocalCandidateList();

/**
 * Keyed by component ID, one default local candidate per component.
 */
public Map<Integer, ? extends ICandidate> getDefaultCandidateList();

public Map<Integer, ? extends ICandidate> getSelectedCandidateList();
    
  /**
   * Sets the remote candidates to the MediaSession. This method can be called
   * more then once in order to add remote candidates during the life time of
   * the MediaSession.
   * 
   * @param remoteCandidates
   *          the list of ICandidate objects representing the remote candidates
   * @param remoteSupportsIce
   *          - flag indicating if the remote side supports ICE or not
   */
  public void setRemoteCandidates(List<ICandidate> remoteCandidates, boolean remoteSupportsIce);

  /**
   * The component ID picks which of the session's components carries the data.
   */
  public void sendData(int componentId, ByteBuffer dataBuff);

  public IceSession getIceSession();
  
  /**
   * Throws SocketException when no socket can be provided for the component.
   */
  public DatagramSocket getDatagramSocket(int componentId) throws SocketException;

  
}
