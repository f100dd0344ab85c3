package com.ibm.ice.api;

import com.ibm.ice.candidates.Candidate;
import com.ibm.ice.impl.IceSessionImpl;

import java.net.InetSocketAddress;

public class IceFactory {

  /**
   * Created eagerly when the class loads; with the private constructor, getInstance is the only
   * way to reach a factory.
   */
  private static IceFactory c_iceSessionFactory = new IceFactory();

    private IceFactory(){
  
    }
    
    public final static IceFactory getInstance() {
    return c_iceSessionFactory;
  }
  
  /**
   * Every call builds a separate session bound to the given listener. No session is cached or
   * reused.
   */
  public IceSession createIceSession(IceSessionListener listener){
    return new IceSessionImpl(listener);
  }
    
 
  /**
   * creates a new Candidate object that can be used for adding remote candidates to a media session.
   * @param address
   *          the InetSocketAddress of the candidate
   * @param protocol
   *          the transport protocol of the candidate
   * @param componentId
   *          the component id of the candidate
   * @param priority
   *          the priority of the candidate
   * @param foundation
   *          the index of the foundation of the candidate
   * @param type
   *          the candidate type of the candidate
   * @return a Candidate object representing the remote candidate
   */
  
  public ICandidate createRemoteCandidate(InetSocketAddress address, ProtocolType protocol,  int componentId, long priority, int foundation, CandidateType type){
    
        // The candidate keeps the given foundation and priority as they are and carries no related
        // address.
        return new Candidate(address, protocol, componentId, priority, foundation, type);
    }
   
}
