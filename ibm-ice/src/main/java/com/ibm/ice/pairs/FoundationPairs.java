/*
 * Keeps the pairs that share a foundation in one list, ordered by their local candidate's
 * component ID, lowest first. Pairs with the same component ID stay in the order they were added.
 */
package com.ibm.ice.pairs;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FoundationPairs {
	private static final Logger fLogger = Logger.getLogger(FoundationPairs.class.getName());

	LinkedList<Pair> _pairsList = new LinkedList<Pair>();

	public void addPair(Pair newPair) {
		if (fLogger.isLoggable(Level.FINEST))
			fLogger.finest("Adding pair to Foundation Pairs = " + newPair);
		for (Iterator<Pair> i = _pairsList.iterator(); i.hasNext();) {
			Pair pair = i.next();
			// The new pair goes before the first pair whose component ID is strictly larger. For
			// example, with IDs [1,1,2], a new ID-1 pair lands at index 2, after both ID-1 pairs.
			// The method returns straight after the insert, so the open iterator is never used
			// again.
			if (pair.getLocalCandidate().getComponentId() > newPair.getLocalCandidate().getComponentId()) {
				int indexOfExistingPair = _pairsList.indexOf(pair);
				_pairsList.add(indexOfExistingPair, newPair);
				if (fLogger.isLoggable(Level.FINEST))
					fLogger.finest("New Pair Added before pair" + pair);
				return;
			}
		}
		_pairsList.add(newPair);
		if (fLogger.isLoggable(Level.FINEST))
			fLogger.finest("New Pair Added at the end");
	}

	/**
	 * Returns the live list, not a copy, so callers' changes alter this object's ordering.
	 */
	public LinkedList<Pair> getPairsList() {
		return _pairsList;
	}

	public String toString() {
		return _pairsList.toString();
	}
}
