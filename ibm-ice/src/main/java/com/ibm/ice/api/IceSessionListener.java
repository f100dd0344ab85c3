/*
 * Callback told when an ICE session is created, along with its media sessions.
 */
package com.ibm.ice.api;

import java.util.List;

public interface IceSessionListener {

  void iceSessionCreated(List <? extends MediaSession> mediaSessionList, IceSession is);

}
