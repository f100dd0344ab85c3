package com.ibm.ice.api;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Top-level ICE handle: hands out the local credentials, creates media sessions and starts,
 * restarts or closes the ICE process.
 */
public interface IceSession {

  public String getLocalUserName();

  public String getLocalPassword();

  public void closeIceSession();

  public MediaSession createMediaSession(MediaSessionListener listener, int[] componentIDs, int[] ports, InetSocketAddress relayServerAddress,
      boolean enableLocalIPV6Candidates);

  /**
   * Same as the shorter overload, but also takes remote candidates up front and whether the remote
   * side supports ICE.
   */
  public MediaSession createMediaSession(MediaSessionListener listener, int[] componentIDs, int[] ports, InetSocketAddress relayServerAddress,
      List<ICandidate> remoteCandids, boolean remoteSupportsIce, boolean enableLocalIPV6Candidates);

  public void startIceProcess();

  /**
   * Sets the remote credentials, after parsing them received from the remote side, to the ICE session.
   * 
   * @param userName
   *          remote user name
   * @param password
   *          remote password
   */
  public void setRemoteCredentials(String userName, String password);

  public List<? extends MediaSession> getAllMediaSessions();

  public void restartIceSession(MediaSession mediaSession);

}
