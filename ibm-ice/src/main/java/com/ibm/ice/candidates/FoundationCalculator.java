/*
 * Groups local candidates into foundations: candidates with the same type, base IP address and
 * protocol share an index, others get the next one. assignFoundation refills one reusable lookup
 * key from the candidate, looks it up in a map of known foundations and, if missing, stores a new
 * FoundationObject with the next index. Indices start at 1 and only grow. Example: a host and a
 * srflx on the same base get 1 and 2; a second host on that IP but another port gets 1 again.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ProtocolType;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FoundationCalculator {
    private static final Logger fLogger = Logger
    .getLogger(FoundationCalculator.class.getName());
    private HashMap<FoundationObject,FoundationObject> _foundationsMap = new HashMap<FoundationObject,FoundationObject>();
    private int _foundationIndex = 1;
    /**
     * Reused for every lookup to avoid building a key per call; its contents change on each call.
     */
    private FoundationObject _foundationLookupObj = new FoundationObject();

    public void assignFoundation(LocalCandidate candidate){
        _foundationLookupObj.setLocalCandidate(candidate); //sets type, base address and protocol
        FoundationObject foundationObject = _foundationsMap.get(_foundationLookupObj);
        if(foundationObject == null){
            // A new object is stored as the key because the lookup object is refilled on the next
            // call and would corrupt the map entry.
            foundationObject = new FoundationObject(candidate, _foundationIndex++);
            _foundationsMap.put(foundationObject,foundationObject);
        }
        candidate.setFoundation(foundationObject.getFoundationIndex());  
    }

    public class FoundationObject{
        CandidateType _type;
        InetAddress _baseAddr;
        ProtocolType _protocol;       
        int _foundationIndex;

        FoundationObject (LocalCandidate candidate, int foundationIndex){
          setLocalCandidate(candidate);
          _foundationIndex = foundationIndex;
          if(fLogger.isLoggable(Level.FINEST))
              fLogger.finest(this.toString());
        }
        
        FoundationObject (){
        }

        public int getFoundationIndex(){
            return _foundationIndex;
        }

        void setLocalCandidate(LocalCandidate candidate){
            _type = candidate.getCandidateType();
            // Only the base IP is kept, not its port, so candidates differing only in port share a
            // foundation.
            _baseAddr =  candidate.getBase().getAddress().getAddress();
            _protocol = candidate.getProtocol();
        }
        
        public String toString(){
            StringBuffer buff = new StringBuffer();
            buff.append("Type = ").append(_type);
            buff.append(" BaseAddress = ").append(_baseAddr);
            buff.append(" Protocol = ").append(_protocol);
            buff.append(" FoundationIndex = ").append(_foundationIndex);
            return buff.toString();
        }

        public boolean equals(Object o){
            if (!(o instanceof FoundationObject))
                return false;
            FoundationObject fo = (FoundationObject)o;
            if(_type != fo._type)
                return false;
            if(!_baseAddr.equals(fo._baseAddr))
                return false;
            if(!_protocol.equals(fo._protocol))
                return false;
            return true;
        }

        /**
         * Combines the same three fields equals compares, so equal objects hash alike.
         */
        public int hashCode(){
            return _type.hashCode() ^ _baseAddr.hashCode() ^ _protocol.hashCode();
        }
    }

}
