/*
 * Plain value holder for one candidate: its address, component, kind, protocol, priority and
 * foundation index. The constructor fills every field and works out once whether the address is
 * IPv6. Priority and foundation can be overwritten afterwards through their setters, and the
 * address through setAddress. IceFactory builds remote candidates directly from this class.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.ProtocolType;

import java.net.Inet6Address;
import java.net.InetSocketAddress;

public class Candidate implements ICandidate {
  
  private InetSocketAddress _address;
  private boolean _isIpv4Address = true;
    private int _componentId;
  private CandidateType _candidateType;
  private ProtocolType _protocol;
  private int _foundation = -1;
  private long _priority = -1;
  
  public Candidate(InetSocketAddress address, ProtocolType protocol, int componentId, long priority, int foundation, CandidateType type){
    setAddress(address);
    _componentId = componentId;
    _candidateType = type;
    _protocol = protocol;
    _priority = priority;
    _foundation = foundation;
    
    // An unresolved address has a null InetAddress, which fails the instanceof test, so it is
    // reported as IPv4; a null address argument throws here.
    if (_address.getAddress() instanceof Inet6Address)
      _isIpv4Address = false;

  }
     
  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer(200);
    buff.append("Address = ");
    buff.append(_address);
    buff.append(" Type = ");
    buff.append(_candidateType);
    buff.append(" ComponentId = ");
    buff.append(String.valueOf(_componentId));
    buff.append(" Foundation = ");
    // Uses the getters rather than the fields, so a subclass that overrides them shows its own
    // values in the text.
    buff.append(getFoundation());
    buff.append(" Priority = ");
    buff.append(getPriority());
    buff.append(" Related Address = ");
    buff.append(getRelatedAddress());
    buff.append(" isIpv4Address = ");
    buff.append(_isIpv4Address);
    return buff.toString();
  }

  public int getComponentId() {
    return _componentId;
  }
  
  public InetSocketAddress getAddress() {
    return _address;
  }
  
  public CandidateType getCandidateType() {
    return _candidateType;
  }
  
  public ProtocolType getProtocol() {
      return _protocol;
  }
  
  /**
   * Always null in this class.
   */
  public InetSocketAddress getRelatedAddress() {
    return null;
  }
  
  public long getPriority() {
    return _priority;
  }

  public void setPriority(long priority) {
      _priority = priority;
  }

    public int getFoundation() {
    return _foundation;
    }

  public void setFoundation(int foundationIndex) {
      _foundation = foundationIndex;
  }
  
  public boolean isIpv4Address () {
    return _isIpv4Address;
  }

  public void setAddress(InetSocketAddress address) {
    _address = address;
  }

}
