/*
 * Gathers a media session's local candidates and keeps its default candidate per component
 * current. gatherCandidates counts the allocations to expect and starts one or two
 * AllocationObject instances per usable interface and component. Each result returns through
 * allocationDone, which turns a successful allocation into host, srflx and relay candidates and
 * counts down. addLocalCandidate assigns foundation and priority, files the candidate in the main
 * or redundant list and may replace the default. At zero, allCandidatesCollected sorts by priority
 * and reports success or failure; createPeerReflexiveCandidate feeds later discoveries through the
 * same path.
 */
package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ProtocolType;
import com.ibm.ice.impl.AllocationObject;
import com.ibm.ice.impl.Configuration;
import com.ibm.ice.impl.ConnectionsObject;
import com.ibm.ice.impl.MediaSessionImpl;
import com.ibm.ice.pairs.Pair;
import com.ibm.network.agent.connectivity.ServerConnection;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CandidatesCreator {
  private static final Logger fLogger = Logger
      .getLogger(CandidatesCreator.class.getName());
  private MediaSessionImpl _mediaSession = null;
  private FoundationCalculator _fCalculator = new FoundationCalculator();
  /**
   * Stays null until the first addLocalCandidate call, even a redundant one, so null later means
   * no candidate of any kind was added.
   */
  private List<LocalCandidate> _localCandidatesList = null;
  /**
   * Holds candidates kept out of the main list: those the caller flags as redundant and those
   * beaten by a higher-priority candidate with the same address and base.
   */
  private List<LocalCandidate> _redundantLocalCandidatesList =
      new Vector<LocalCandidate>(4);
  /**
   * Allocations still outstanding; set in gatherCandidates and decremented on every allocationDone
   * call, success or not.
   */
  private int _allocationObjects = 0;
  private InterfacesHolder _interfaces = null;
  
  public CandidatesCreator(MediaSessionImpl ms) {
    _mediaSession = ms;
    _interfaces = ms.getNetworkInterfaces();
  }

  public void gatherCandidates(boolean enableLocalIPV6Candidates) {

    if (fLogger.isLoggable(Level.FINE))
      fLogger.fine("gatherCandidates");
    int[] components = _mediaSession.getComponentIds();
    Vector<InetAddress> interfaces = _interfaces.getInterfaces();

    if (interfaces == null || interfaces.size() == 0) {
      if (fLogger.isLoggable(Level.FINE))
        fLogger.fine("No interfaces were found.");
      throw new IllegalStateException("No network interfaces found");
    }

    // Example: two IPv4 and one IPv6 usable address, two components, IPv6 enabled: 3 * 2 = 6,
    // doubled below to 12, matching the 12 AllocationObject instances the loop creates.
    _allocationObjects =
        _interfaces.getNumberOfAvailableInterfaces(enableLocalIPV6Candidates)
            * components.length;

    boolean allocateIpv6OnTurn = true;

    // Do not allocate IPV6 addresses on the TURN server when the local IPV6
    // flag is off and the configuration lets it affect allocation
    if (Configuration.getInstance().localIpv6FlagAffectsOnAllocation()
        && !enableLocalIPV6Candidates)
      allocateIpv6OnTurn = false;

    // Number of the allocation for each local interface with Turn server
    // must be IPV4 and IPV6
    if (allocateIpv6OnTurn) {
      _allocationObjects = _allocationObjects * 2;
      if (fLogger.isLoggable(Level.INFO)) {
        fLogger
            .info("Allocate IPV4 and IPV6 addresses on TURN server. Number of allocations is = "
                + _allocationObjects);
      }
    }
    else {
      if (fLogger.isLoggable(Level.INFO)) {
        fLogger
            .info("Allocate IPV4 address on TURN server. Number of allocations is = "
                + _allocationObjects);
      }
    }

    // IPv6 interfaces skipped here are the same ones getNumberOfAvailableInterfaces(false) leaves
    // out, so the counter equals the number of allocations started.
    for (InetAddress ia : interfaces) {

      // in case of IPV6 we allocate the candidate only if it's allowed to use
      // IPV6 address for the stream
      if ((ia instanceof Inet6Address) && !enableLocalIPV6Candidates) {
        if (fLogger.isLoggable(Level.INFO))
          fLogger.info("Skip this IPV6 interface" + ia);
        continue;
      }

      createAllocationObject(this, ia, _mediaSession.getTurnServerAddr(),
          _mediaSession, allocateIpv6OnTurn);
    }
  }

  private void createAllocationObject(CandidatesCreator creator,
      InetAddress ia, InetSocketAddress turnServerAddr, MediaSessionImpl ms,
      boolean allocateIpv6OnTurn) {
    if (fLogger.isLoggable(Level.FINE))
      fLogger.fine("Gather candidates on interface = " + ia);

    int[] components = _mediaSession.getComponentIds();
    int[] ports = _mediaSession.getPorts();
    int port = 0;

    for (int i = 0; i < components.length; i++) {

      // Ports run parallel to the component ids; when there is no port array every allocation uses
      // port 0.
      if (ports != null)
        port = ports[i];

      // Allocate IPV4 address on the TURN server
      new AllocationObject(this, ia, components[i], port,
          _mediaSession.getTurnServerAddr(), false, _mediaSession);
      // Allocate IPV6 address on the TURN server
      if (allocateIpv6OnTurn) {
        new AllocationObject(this, ia, components[i], port,
            _mediaSession.getTurnServerAddr(), true, _mediaSession);
      }
    }

  }

  public void allCandidatesCollected() {
    if (fLogger.isLoggable(Level.FINE))
      fLogger.fine("allCandidatesCollected for MediaSession = " + _mediaSession);

    // every allocation failed, so there is no candidate: the media session failed
    if (_localCandidatesList == null) {
      _mediaSession.callMediaSessionReady(false);
      return;
    }
    // CandidateCompare orders by descending priority, so the highest-priority candidate comes
    // first when the media session is told it was created.
    Collections.sort(_localCandidatesList, new CandidateCompare());
    _mediaSession.callMediaSessionCreated();

  }

  public void addLocalCandidate(LocalCandidate newCandidate,
      boolean isRedundantCandidate) {
    // Foundation and priority must be set before the redundancy check below, which compares
    // priorities.
    _fCalculator.assignFoundation(newCandidate);
    PriorityCalculator.getInstance().calculatePriority(newCandidate,
        _interfaces);

    if (fLogger.isLoggable(Level.FINE))
      fLogger.fine("Adding a new local candidate = " + newCandidate);

    if (_localCandidatesList == null)
      _localCandidatesList = new Vector<LocalCandidate>(4);

    // In case of IPV6 candidate we keep them sperate from IPV4
    if (isRedundantCandidate) {
      _redundantLocalCandidatesList.add(newCandidate);

      // In case on prflx we always add them into the list
    } else if (newCandidate.getCandidateType() == CandidateType.prflx) {
      _localCandidatesList.add(newCandidate);

    } else {
      // Filter out redundant candidates. A candidate is redundant if the
      // list of local candidates contains another candidate with the same
      // address and base and a priority at least as high.
      Iterator<LocalCandidate> iter = _localCandidatesList.iterator();
      while (iter.hasNext()) {
        LocalCandidate existingCandidate = iter.next();
        // The base is compared by object identity, so two candidates match only when they share
        // the same base object.
        if (existingCandidate.getAddress().equals(newCandidate.getAddress())
            && existingCandidate.getBase() == newCandidate.getBase()) {
          if (existingCandidate.getPriority() >= newCandidate.getPriority()) {
            if (fLogger.isLoggable(Level.FINE))
              fLogger
                  .fine("The new candidate is redundant due to: " + existingCandidate);
            _redundantLocalCandidatesList.add(newCandidate);
            return;
          } else {
            if (fLogger.isLoggable(Level.FINE))
              fLogger
                  .fine("The new candidate replaces an existing, redundant candidate: "
                      + existingCandidate);
            // The loop breaks right after removing, so the Vector's iterator is never advanced
            // after the list changed; only the first matching candidate is replaced.
            _localCandidatesList.remove(existingCandidate);
            _redundantLocalCandidatesList.add(existingCandidate);
            break;
          }
        }
      }

      // Only non-redundant, non-prflx candidates reach the default check below; redundant ones
      // returned above.
      _localCandidatesList.add(newCandidate);

      // Compare the candidate's type with the current default candidate for
      // that component: a srflx candidate replaces a host default, a relay
      // candidate replaces any default.

      LocalCandidate defaultLC = (LocalCandidate) _mediaSession.getDefaultCandidateList().get(
          newCandidate.getComponentId());
      boolean replaceDefault = false;

      if (fLogger.isLoggable(Level.FINE))
        fLogger.fine("Default is  = " + defaultLC);
      // Example: host default, then srflx arrives: replaced; another host arrives later: srflx
      // stays; relay arrives: it becomes the default.
      if (defaultLC != null) {
        switch (newCandidate.getCandidateType()) {
        case host:
          break;
        case srflx:
          if (defaultLC.getCandidateType() == CandidateType.host)
            replaceDefault = true;
          break;
        case relay:
          replaceDefault = true;
        default:
          break;
        }
      } else
        replaceDefault = true;

      if (replaceDefault) {
        if (fLogger.isLoggable(Level.FINE))
          fLogger.fine("New default is added = " + newCandidate);
        _mediaSession.replaceDefault(newCandidate);
      }
    }

  }

  /**
   * @return the _localCandidatesList
   */
  public List<LocalCandidate> getLocalCandidateList() {
    return _localCandidatesList;
  }

  public List<LocalCandidate> getRedundantLocalCandidateList() {
    return _redundantLocalCandidatesList;
  }

  public static class CandidateCompare implements Comparator<LocalCandidate> {

    /**
     * Example: priorities 10 and 20 give compare(10, 20) = 1, placing 20 first.
     */
    public int compare(LocalCandidate o1, LocalCandidate o2) {
      if (o2.getPriority() > o1.getPriority())
        return 1;
      if (o2.getPriority() == o1.getPriority())
        return 0;
      return -1;
    }

  }

  public void allocationDone(boolean success, int componentId,
      ConnectionsObject connections, AllocationObject allocationObj) {

    if (fLogger.isLoggable(Level.FINE))
      fLogger.fine("Finished allocation for allocation object = " + connections);

    if (success) {
      if (fLogger.isLoggable(Level.FINE))
        fLogger.fine("Create local Candidates = " + connections);
      ServerConnection connection = connections.getServerConnection();
      String adapter =
          _interfaces.getAdapter(connection.getServerAddress().getAddress());
      // The priority and foundation given here are placeholders; addLocalCandidate overwrites
      // both.
      LocalCandidate hostCandidate =
          new LocalCandidate(connection.getServerAddress(), ProtocolType.UDP,
              componentId, 0, 0, CandidateType.host, connections, adapter);

      // Host and relay candidates from an IPv6 allocation go to the redundant list; srflx is only
      // created for non-IPv6 allocations.
      addLocalCandidate(hostCandidate, allocationObj.isIpv6Allocation());

      if (!allocationObj.isIpv6Allocation()
          && connections.getReflexiveAddress() != null) {
        LocalServerReflexiveCandidate reflexiveCandidate =
            new LocalServerReflexiveCandidate(hostCandidate, connections);
        addLocalCandidate(reflexiveCandidate, false);
      }

      if (connections.getAllocatedAddress() != null) {
        LocalRelayedCandidate relayedCandidate =
            new LocalRelayedCandidate(hostCandidate, connections);
        addLocalCandidate(relayedCandidate, allocationObj.isIpv6Allocation());
      }
    }

    // Counts down on failed allocations too, so the session is still completed when some
    // allocations fail.
    if (--_allocationObjects == 0) {

      if (fLogger.isLoggable(Level.FINE))
        fLogger.fine("All allocations done ...");

      allCandidatesCollected();
    }
  }

  public LocalPeerReflexiveCandidate createPeerReflexiveCandidate(
      Pair sentOnPair, InetSocketAddress receivedFrom) {

    // Built on the local candidate of the pair the check was sent on, with the adapter looked up
    // by the address the response came from.
    LocalPeerReflexiveCandidate candidate =
        new LocalPeerReflexiveCandidate(sentOnPair.getLocalCandidate(),
            receivedFrom, _interfaces.getAdapter(receivedFrom.getAddress()));

    if (fLogger.isLoggable(Level.FINE))
      fLogger.fine("New PeerReflexiveCandidate created = " + candidate);

    // Passed as non-redundant, so it enters the main list directly if its type is prflx and skips
    // the redundancy filter.
    addLocalCandidate(candidate, false);
    return candidate;

  }
}
