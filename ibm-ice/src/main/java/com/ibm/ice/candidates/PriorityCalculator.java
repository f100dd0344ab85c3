package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PriorityCalculator {

	private static final Logger fLogger = Logger.getLogger(PriorityCalculator.class.getName());

	private static PriorityCalculator c_priorityCalculator = new PriorityCalculator();

	private final int MAX_LOCAL_PREFERENCE = 65535;

	private PriorityCalculator() {
	}

	public static final PriorityCalculator getInstance() {

		return c_priorityCalculator;
	}

	/**
	 * Calculates the priority of a local candidate
	 * @param lc a local candidate
	 * @param interfaces the interface holder
	 */
	public void calculatePriority(LocalCandidate lc, InterfacesHolder interfaces) {
		try {
			// Uses the obtained address, so derived candidates rank by the interface of their host
			// address.
			int priority = calculatePriority(lc.getCandidateType(), lc.getObtainedAddress(), interfaces, lc.getComponentId());
			lc.setPriority(priority);
		} catch (IllegalArgumentException e) {
			if (fLogger.isLoggable(Level.WARNING)) {
				fLogger.warning("Failed to set priority for candidate = " + lc);
			}
		}
	}
	/**
	 * Calculates the candidate priority by type, obtained address and default local preference
	 */
	public int calculatePriority(CandidateType candidateType, InetAddress obtainedAddress, InterfacesHolder interfaces, int componentId) {

		// Step 1: Calculate Type Preference
		int typePreference = -1;
		switch (candidateType) {
		// Local Host Candidate gets the highest type preference.
		case host:	typePreference = 126; break;

		// Server reflexive candidates should have higher preference than relay
		case srflx:
			typePreference  = 100; break;

		case prflx:	
			// Peer reflexive candidates should have higher preference than server reflexive candidates
			typePreference = 110; break;

		// Relay candidates get the lowest type preference
		case relay:
			typePreference = 0; break;
		}

		// Type preference occupies the top byte; local preference goes to bits 8-23
		int priority = typePreference << 24;

		// Step 2: Calculate Local Preference
		int index = interfaces.getInterfaceIndex(obtainedAddress);
		if (index != -1) {
			// Interfaces earlier in the list get a higher local preference.
			int localPreference = MAX_LOCAL_PREFERENCE - index;
			priority |= localPreference << 8;
			// Stays inside the low byte only for componentId 1 to 256; lower component IDs rank
			// higher.
			priority |= (256 - componentId);
		} else {
			if (fLogger.isLoggable(Level.SEVERE)) {
				fLogger.severe("!!!! FAILED to calculate local preference obtainedAddress =  " + obtainedAddress);
			}
			throw new IllegalArgumentException("No address in the interface list");
		}

		// Example: host, interface index 0, component 1 gives 126<<24 | 65535<<8 | 255 =
		// 2130706431.
		return priority;
	}

}
