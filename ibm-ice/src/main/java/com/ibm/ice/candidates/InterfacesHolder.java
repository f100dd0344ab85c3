/*
 * Collects the host's usable addresses once, at construction, and answers queries about them. init
 * walks every network interface and address, records each address against its adapter's display
 * name, and keeps in a list only those that are not loopback, link-local, multicast or any-local,
 * counting the IPv6 ones. The list order gives each address its index, and the IPv6 count lets
 * callers size work with or without IPv6. When INFO logging is on, a text report is built
 * alongside and logged at the end.
 */
package com.ibm.ice.candidates;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class gathers the usable network interfaces (both v4 and v6) found on
 * the host.
 */
public class InterfacesHolder {
  private static final Logger logger = Logger
      .getLogger(InterfacesHolder.class.getName());
  /**
   * Usable addresses in discovery order; an address's position here is its interface index.
   */
  private Vector<InetAddress> _interfacesList = new Vector<InetAddress>(2);
  /**
   * How many entries of the usable list are IPv6, subtracted when IPv6 is disabled.
   */
  private int _numberOfIPV6Interfaces = 0;

  // Map on interface Address and the Network INterface that contains
  // this address.
  private Hashtable<InetAddress, String> _interfaceTable =
      new Hashtable<InetAddress, String>();

  /** Creates a new instance of InterfacesHolder */
  public InterfacesHolder() {
    init();
  }

  /**
   * Does the real work of reading off all the interfaces detected by an
   * adapter.
   */
  private void init() {

    try {
      Enumeration<NetworkInterface> networkInterfaces =
          NetworkInterface.getNetworkInterfaces();

      // Created only when INFO is loggable, and every append is guarded by the same check, so the
      // buffer is never touched when it is null.
      StringBuffer buff = null;
      if (logger.isLoggable(Level.INFO))
        buff = new StringBuffer(200);
      while (networkInterfaces.hasMoreElements()) {
        NetworkInterface networkInterface = networkInterfaces.nextElement();
        if (logger.isLoggable(Level.INFO)) {
          buff.append("\nAdapter detected: ");
          buff.append(networkInterface.getDisplayName());
          buff.append(" (");
          buff.append(networkInterface.getName());
          buff.append(")");
        }
        String adapterName = networkInterface.getDisplayName();
        Enumeration<InetAddress> interfaceAddresses =
            networkInterface.getInetAddresses();
        if (!interfaceAddresses.hasMoreElements()) {
          if (logger.isLoggable(Level.INFO)) {
            buff.append("\nno interfaces on adapter ");
            buff.append(networkInterface.getName());
          }
          continue;
        }
        while (interfaceAddresses.hasMoreElements()) {
          InetAddress addr = interfaceAddresses.nextElement();
          // Every address is recorded, including excluded ones, so getAdapter also answers for
          // loopback or link-local addresses.
          _interfaceTable.put(addr, adapterName);
          boolean isIpv6 = (addr instanceof Inet6Address);
          if (logger.isLoggable(Level.INFO)) {
            buff.append("\nInterface detected: ");
            buff.append("ip=");
            buff.append(addr.getHostAddress());
            buff.append(isIpv6 ? " IPv6" : " IPv4");
            if (addr.isLoopbackAddress())
              buff.append(" loopback");
            if (addr.isMulticastAddress())
              buff.append(" multicast");
            if (addr.isLinkLocalAddress())
              buff.append(" linklocal");
            if (addr.isSiteLocalAddress())
              buff.append(" sitelocal");
            if (addr.isAnyLocalAddress())
              buff.append(" anylocal");
          }
          // The first matching category names the exclusion; site-local addresses are kept.
          String exclude = null;
          if (addr.isLoopbackAddress())
            exclude = "loopback";
          else if (addr.isLinkLocalAddress())
            exclude = "link-local";
          else if (addr.isMulticastAddress())
            exclude = "multicast";
          else if (addr.isAnyLocalAddress())
            exclude = "any-local";
          if (exclude == null) {
            if (logger.isLoggable(Level.INFO)) {
              buff.append(" include ");
              buff.append(addr.getHostAddress());

            }
            if (isIpv6)
              _numberOfIPV6Interfaces++;
            _interfacesList.add(addr);
          } else {
            if (logger.isLoggable(Level.INFO)) {
              buff.append(" ");
              buff.append(exclude);
              buff.append("; exclude ");
              buff.append(addr.getHostAddress());
            }
          }
        }
      }
      // Returning here skips the INFO report, leaving only the warning.
      if (_interfacesList.isEmpty()) {
        logger.warning("no interfaces detected");
        return;
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.info(buff.toString());
        printInterfaces();
      }
    } catch (SocketException e) {
      logger.log(Level.SEVERE, "EXCEPTION", e);
    }
  }

  private void printInterfaces() {
    if (logger.isLoggable(Level.INFO)) {
      StringBuffer buff = new StringBuffer();
      buff.append(_interfacesList.size()).append(
          " interface(s) detected:\n");
      for (InetAddress ia : _interfacesList) {
        // getCanonicalHostName may perform a reverse name lookup for each address.
        buff.append(ia.getCanonicalHostName());
        buff.append(" ");
        buff.append(ia.getHostAddress());
        buff.append("\n");
      }
      logger.info(buff.toString());
    }
  }

  public String getAdapter(InetAddress addr) {
    // Returns null for an address never seen during init.
    return _interfaceTable.get(addr);
  }

  public int getInterfaceIndex(InetAddress address) {
    // Returns -1 for an address not in the usable list, such as an excluded one.
    return _interfacesList.indexOf(address);
  }

  /**
   * Provides the network interfaces available on the computer.
   * 
   * @return Vector of InetAddress objects.
   */
  public Vector<InetAddress> getInterfaces() {
    return _interfacesList;
  }

  /**
   * Example: three usable addresses, one of them IPv6: returns 3 when enabled, 2 when not.
   */
  public int getNumberOfAvailableInterfaces(boolean enableIPV6) {
    if (enableIPV6)
      return _interfacesList.size();

    return _interfacesList.size() - _numberOfIPV6Interfaces;

  }

}
