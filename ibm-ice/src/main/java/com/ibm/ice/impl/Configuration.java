package com.ibm.ice.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ICE settings, read once from system properties:
 * <ul>
 * <li>ice.checkAllPairs (default false): check every pair before nominating,
 * instead of stopping once each component has a valid pair</li>
 * <li>ice.localIpv6FlagAffectsOnAllocation (default true): no IPv6 TURN
 * allocations when the media session does not enable local IPv6 candidates</li>
 * </ul>
 */
public class Configuration {
	private static final Logger fLogger = Logger.getLogger(Configuration.class.getName());

	/**
	 * Created when the class loads, so the properties are read once and later changes are not
	 * seen.
	 */
	private static Configuration c_instance = new Configuration();

	private boolean _checkAllPairs;
	private boolean _localIpv6FlagAffectsOnAllocation;

	private Configuration() {
		// This is true only for the value "true", in any case; an unset property gives false.
		_checkAllPairs = Boolean.getBoolean("ice.checkAllPairs");
		// This defaults to "true"; any value other than "true", in any case, turns the setting
		// off.
		_localIpv6FlagAffectsOnAllocation = Boolean.parseBoolean(
				System.getProperty("ice.localIpv6FlagAffectsOnAllocation", "true"));
		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info("ICE configuration: checkAllPairs = " + _checkAllPairs +
					" localIpv6FlagAffectsOnAllocation = " + _localIpv6FlagAffectsOnAllocation);
		}
	}

	public static Configuration getInstance() {
		return c_instance;
	}

	public boolean checkAllPairs() {
		return _checkAllPairs;
	}

	public boolean localIpv6FlagAffectsOnAllocation() {
		return _localIpv6FlagAffectsOnAllocation;
	}
}
