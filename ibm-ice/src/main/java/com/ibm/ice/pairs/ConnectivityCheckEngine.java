package com.ibm.ice.pairs;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.ProtocolType;
import com.ibm.ice.candidates.Candidate;
import com.ibm.ice.candidates.CandidatesCreator;
import com.ibm.ice.candidates.LocalCandidate;
import com.ibm.ice.candidates.LocalPeerReflexiveCandidate;
import com.ibm.ice.candidates.PriorityCalculator;
import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.impl.Configuration;
import com.ibm.ice.impl.IceWorkTask;
import com.ibm.ice.impl.MediaSessionImpl;
import com.ibm.ice.pairs.Pair.PairState;
import com.ibm.stun.utils.TraceFormatter;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ConnectivityCheckEngine - executes the ConnectivityChecks according to ICE. 
 *
 */
public class ConnectivityCheckEngine extends IceWorkTask {
	
	Logger fLogger = Logger.getLogger(ConnectivityCheckEngine.class.getName());
	
	private MediaSessionImpl _mediaSession;
	/**
	 * setRemoteCandidates appends to this list. Each call reruns prepareIceChecking over the whole
	 * list.
	 */
	private List<ICandidate> _remoteCandidatesList = new Vector<ICandidate>();
	/**
	 * Checks that arrive before any pair exists; createPairs replays and clears them.
	 */
	private List<WaitingConnectivityCheck> _waitingStrayConnectivityChecks = new Vector<WaitingConnectivityCheck>();
	/**
	 * Every pair of the session, sorted by descending priority at the end of createPairs.
	 */
	private List<Pair> _allPairsList = new Vector<Pair>();
	/**
	 * Pairs eligible for ordinary checks, filled by startIceChecking or by unfreezeFoundation.
	 */
	private List<Pair> _checkList = new Vector<Pair>();
	/**
	 * Served before _checkList on every tick. Entries are removed when picked, on success or on
	 * nomination.
	 */
	private List<TriggeredPair> _triggeredCheckList = new Vector<TriggeredPair>();
	private List<ValidPair> _validList = new Vector<ValidPair>();
	/**
	 * Number of distinct component ids that have at least one valid pair.
	 */
	private int _validComponentPairs = 0;
	/**
	 * Number of distinct component ids with a nominated pair; the session completes when it equals
	 * the agreed component count.
	 */
	private int _nominatedComponentsNumber = 0;
	CheckListState _state = CheckListState.Not_Initialized;
	/**
	 * Entries are removed as each foundation is unfrozen.
	 */
	private Hashtable<Long, FoundationPairs> _foundationTable = new Hashtable<Long, FoundationPairs>();
	private Boolean _roleChanged = false;
	/**
	 * Makes the completion and nomination step run once.
	 */
	private boolean _checkListDone = false;

	/**
	 * 
	 * @param session the media session whose pairs are checked
	 */
	public ConnectivityCheckEngine(MediaSessionImpl session) {
		_mediaSession = session;
	}

	/**
	 * Prepare the ICE connectivity checks 
	 */
	private void prepareIceChecking() {
		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info("prepareIceChecking " + _mediaSession);
		}
		createPairs();
		constructPairsPerFoundation();
		for (Pair pair : _allPairsList) {
			// The returned connection is discarded, so the call matters only for what it does to
			// each pair.
			pair.getIceConnection();
		}
		_state = CheckListState.Frozen;
	}

	/**
	 * Start the ICE connectivity checks 
	 */
	public synchronized void startIceChecking() {
		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info("startIceChecking for = " + _mediaSession);
		}
		// Pairs reach each foundation list in the order of the sorted _allPairsList. Only the
		// first pair of each foundation is set to waiting; the rest stay frozen until
		// unfreezeFoundation.
		for (FoundationPairs foundationPairs : _foundationTable.values()) {
			boolean first = true;
			for (Pair pair : foundationPairs.getPairsList()) {
				if (first) {
					// Running is set only inside the loop, so with no pairs the list stays Frozen
					// and executeWork ignores every tick.
					_state = CheckListState.Running;
					pair.setState(PairState.waiting);
					first = false;
				}
				_checkList.add(pair);
			}
		}
		printCheckList();
		_mediaSession.getIceSession().getWorkScheduler().addCheckList(this);
	}

	/**
	 * 
	 * @return current media session state
	 */
	public CheckListState getState() {
		return _state;
	}
	
	/**
	 * Run a single ConnectivityCheck event. This event will be used by Transmission Alarm (Ta)
	 */
	@Override
	public synchronized void executeWork() {
		// Any state other than Running makes a tick a no-op, so Completed, Failed and Closed all
		// stop checks this way.
		if (_state != CheckListState.Running) {
			if (fLogger.isLoggable(Level.INFO)) {
				fLogger.info("Received TA timer on not Running MS. MediaSession = " + _mediaSession + " " + _state);
			}
			return;
		}
		if (fLogger.isLoggable(Level.FINEST)) {
			fLogger.finest("Received TA timer. MediaSession = " + _mediaSession);
		}
		// Triggered checks always go first. An ordinary check is sent only when the triggered
		// queue is empty, and at most one check is sent per tick.
		TriggeredPair ccpair = getPairFromTriggeredQueue();
		if (ccpair == null) {
			ccpair = getPairFromCheckList();
		}
		if (ccpair != null) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Running connectivity check on " + ccpair);
			}
			// A pair chosen from the check list stays in _checkList; only the triggered queue
			// drops its entry, in getPairFromTriggeredQueue.
			ccpair.sendConnectivityCheck();
		} else {
			if (fLogger.isLoggable(Level.FINEST)) {
				fLogger.finest("No Pair found to execute.");
			}
		}

	}

	/**
	 * Find pair to check from the checklist.
	 * The default behavior is finding pair with max priority in the waiting state, if exist.
	 * If check list does not contain pair in the waiting state, then the default
	 * behavior is finding pair with max priority in frozen state, if exist 
	 * 
	 * @return the chosen pair, or null if none was found
	 */
	private TriggeredPair getPairFromCheckList() {
		TriggeredPair ccpair = null;
		for (Pair pair : _checkList) {
			if (pair.getState() == PairState.waiting) {
				if (ccpair == null) {
					ccpair = pair;
				} else {
					// The strict comparison keeps the earliest pair on a priority tie. The whole
					// list is scanned, so its order does not matter here, even after roleConflict
					// changes priorities.
					if (ccpair.getPriority() < pair.getPriority()) {
						ccpair = pair;
					}
				}
			}
		}
		// Frozen pairs are considered only when no pair is waiting, so a frozen pair can be
		// checked without its foundation being unfrozen.
		if (ccpair == null) {
			for (Pair pair : _checkList) {
				if (pair.getState() == PairState.frozen) {
					if (ccpair == null) {
						ccpair = pair;
					} else {
						if (ccpair.getPriority() < pair.getPriority()) {
							ccpair = pair;
						}
					}
				}
			}
			if (ccpair != null) {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("Found Frozen pair in check list " + ccpair);
				}
			}
		} else {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Found Waiting pair in check list " + ccpair);
			}
		}
		return ccpair;
	}

	/**
	 * Find pair with max priority in the triggered queue and remove it from the queue
	 * 
	 * @return the chosen pair, or null if the queue is empty
	 */
	private TriggeredPair getPairFromTriggeredQueue() {
		TriggeredPair ccpair = null;
		for (TriggeredPair pair : _triggeredCheckList) {
			if (ccpair == null) {
				ccpair = pair;
			} else {
				if (ccpair.getPriority() < pair.getPriority()) {
					ccpair = pair;
				}
			}
		}
		if (ccpair != null) {
			_triggeredCheckList.remove(ccpair);
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Found pair in triggered queue" + ccpair);
			}
		}
		return ccpair;
	}

	/**
	 * Adding pair to the trigger queue and set its state to waiting
	 */
	public synchronized void addToTriggerQueue(TriggeredPair pair) {
		// contains relies on the pair's equals. A pair already queued keeps its place and its
		// current state.
		if (_triggeredCheckList.contains(pair)) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("The current pair is already in triggerQueue" + pair);
			}
		} else {
			// Setting waiting first means a pair that is also in _checkList counts as pending in
			// havePairsInCheckList.
			pair.setState(PairState.waiting);
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Add to Triggered queue: " + pair);
			}
			_triggeredCheckList.add(pair);
		}
	}

	/**
	 * Construct map from foundation to list of pairs per foundation
	 */
	private void constructPairsPerFoundation() {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine(" constructParisPerFoundation started");
		}
		for (Pair p : _allPairsList) {
			FoundationPairs foundationPairs = _foundationTable.get(p.getPairFoundation());
			if (foundationPairs == null) {
				foundationPairs = new FoundationPairs();
				_foundationTable.put(p.getPairFoundation(), foundationPairs);
			}
			foundationPairs.addPair(p);
		}
		printPairsPerFoundation();
	}

	/**
	 * Create all possible pairs 
	 * 
	 */
	private synchronized void createPairs() {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("create Pairs. MediaSession = " + _mediaSession);
		}
		List<LocalCandidate> localCandidates = _mediaSession.getLocalCandidateList();
		List<WaitingConnectivityCheck> waitingConnections = _mediaSession.getWaitingConnections();
		// When the media session has no waiting list, the engine's own stray list is used
		// directly. Otherwise the strays are merged into the session's list, so both sources are
		// matched below.
		if (waitingConnections == null) {
			waitingConnections = _waitingStrayConnectivityChecks;
		} else {
			waitingConnections.addAll(_waitingStrayConnectivityChecks);
		}
		for (ICandidate remoteCandidate : _remoteCandidatesList) {
			for (LocalCandidate localCandidate : localCandidates) {
				if (localCandidate.canBePaired((Candidate) remoteCandidate)) {
					IceConnection connectionToUse = null;
					if (waitingConnections != null && waitingConnections.size() != 0) { // reuse a waiting connection matching both addresses
						InetSocketAddress conLocal, conRemote;
						Iterator<WaitingConnectivityCheck> iter = waitingConnections.iterator();
						while (iter.hasNext()) {
							WaitingConnectivityCheck waitingConnection = iter.next();
							conLocal = waitingConnection.getIceConnection().getLocalAddress();
							conRemote = waitingConnection.getIceConnection().getRemoteAddress();
							if (localCandidate.getAddress().equals(conLocal) &&
									remoteCandidate.getAddress().equals(conRemote)) {
								// Consuming the match keeps any other local and remote combination
								// from taking the same connection.
								iter.remove();
								connectionToUse = waitingConnection.getIceConnection();
								waitingConnections.remove(waitingConnection);
								break;
							}
						}
					}
					Pair cPair = new Pair(_mediaSession, 
							localCandidate, 
							(Candidate)remoteCandidate, 
							_mediaSession.isControlling(), 
							this, 
							connectionToUse);
					// A check already arrived on a reused connection, so the pair is checked ahead
					// of the ordinary list.
					if (connectionToUse != null) {
						addToTriggerQueue(cPair);
					}
					addPair(cPair);
				}
			}
		}
		
		// Connections left over matched no candidate pair. They are handled as stray checks
		// against the pairs just built, which may add peer-reflexive pairs before the sort below.
		for(WaitingConnectivityCheck stray : waitingConnections) {
			checkStrayConnectivityCheck(stray.getIceConnection(), stray.getPriority(), stray.getUseCandidate(), stray.getIsControlling(), stray.getIsControlled(), stray.getTieBreaker());
		}
		// Clears whichever list was used, so the same checks are not replayed on a later call.
		waitingConnections.clear();
		
		// sort the checklist
		Collections.sort(_allPairsList, new PairCompare());
		
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Pairs After Sort");
		}
		printPairs();
	}

	/**
	 * Adds a pair the pairs list
	 */
	private void addPair(Pair pair) {

		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Adding Pair to the _allPairsList");
		}

		// indexOf uses the pair's equals, so only one equal pair is kept: the one with the higher
		// priority. On a tie the existing pair stays.
		int index = _allPairsList.indexOf(pair);
		if (index != -1) {
			Pair p = _allPairsList.get(index);
			if (pair.getPriority() > p	.getPriority()) { // if the new pair has a higher priority, replace the old pair
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("New pair replacing existing pair with lower priority: " + p);
				}
				// The replacement is appended at the end, not put at the old index, so the list is
				// in priority order again only after the next sort.
				_allPairsList.remove(index);
				_allPairsList.add(pair);
			} else {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("Ignoring new pair because it is lower priority than: " + p);
				}
			}
		} else {
			_allPairsList.add(pair); // add the pair to the list
		}
	}

	/**
	 * Sets remote candidates.
	 * After setting remote candidates, run method prepareIceChecking().
	 * 
	 * @param remoteCandidates 
	 */
	public synchronized void setRemoteCandidates(List<ICandidate> remoteCandidates) {
		if (_remoteCandidatesList == null) {
			_remoteCandidatesList = new Vector<ICandidate>(remoteCandidates.size());
		}
		_remoteCandidatesList.addAll(remoteCandidates);
		prepareIceChecking();
	}

	/**
	 * A role conflict was detected
	 */
	public void roleConflict() {
		// Within this class it is reached only from synchronized methods, so it runs under the
		// engine's lock.
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("MediaSession = " + _mediaSession +
					" Role conflict. Current isControlled = " + _mediaSession.isControlling());
		}

		// The role flips at most once for the life of this engine; later conflicts keep the
		// current role.
		if (!_roleChanged) {
			_roleChanged = true;
			if (_mediaSession.isControlling()) {
				_mediaSession.setIsControlling(false);
			} else {
				_mediaSession.setIsControlling(true);
			}
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Recalculating priority for all Pairs");
			}
			// Pair priority depends on the controlling role, as the isControlling argument of
			// Pair.calculatePairPriority shows, so every pair is recalculated. The lists are not
			// re-sorted.
			for (Pair pair : _allPairsList) {
				pair.calculatePairPriority();
			}
		} else {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Role was already changed. Do Nothing");
			}
		}
	}

	/**
	 * Adds a valid pair to the the Valid Pair list, if legal
	 */
	public void addValidPair(ValidPair pair) {

		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Adding Valid Pair to the list.");
		}
		
		// Counted before this pair is added, so _validComponentPairs grows only with the first
		// valid pair of each component id. Example: valid pairs for components 1, 1 and 2 give a
		// count of 2.
		boolean foundSameComponentId = false;
		for (ValidPair vPair : _validList) {
			if(vPair.getComponentId()==pair.getComponentId()) {
				foundSameComponentId = true;
				break;
			}
		}
		if(foundSameComponentId==false) {
			_validComponentPairs++;
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Number of validComponentPairs = " + _validComponentPairs);
			}
		}
		
		if (_validList.indexOf(pair) != -1) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Pair already in Valid Pair list");
			}
		} else {
			_validList.add(pair);
		}

		// A success unfreezes the frozen pairs sharing its foundation, setting them to waiting.
		unfreezeFoundation(pair.getPairFoundation(), PairState.waiting);

		// if for each component id there is a valid pair	
		if (_validComponentPairs == _mediaSession.getAgreedComponentsNum()) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Now there is a valid pair for each component - start the ConnectivityChecks for other MediaSessions if any");
			}
			// Once the count equals the agreed number, every further valid pair also unfreezes its
			// foundation in the other media sessions.
			_mediaSession.unfreezeFoundationInOtherMediaSessions(pair.getPairFoundation());
		}
	}

	/**
	 * Set frozen pairs with the given foundation to the given state
	 * 
	 * @param pairFoundation
	 * @param state
	 */
	public synchronized void unfreezeFoundation(long pairFoundation, PairState state) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("unfreezeSameFoundation for MediaSession = " + _mediaSession
					+ " foundation = " + pairFoundation + " state = " + state);
		}
		// Removing the entry means each foundation is unfrozen at most once. A later call for the
		// same foundation falls to the else branch, and startIceChecking will no longer see these
		// pairs.
		FoundationPairs foundationPairs = _foundationTable.remove(pairFoundation);
		if (foundationPairs != null) {
			for (Pair pair : foundationPairs.getPairsList()) {
				if (pair.getState() == PairState.frozen) {
					if (_state == CheckListState.Frozen) {
						if (fLogger.isLoggable(Level.FINE)) {
							fLogger.fine("The checkList for mediaSession = " + _mediaSession +
									" become Running..");
						}
						// Only the first frozen pair found while the list is still Frozen gets
						// here. All pairs, not only this foundation's, enter the check list, and
						// the state change keeps this branch from running twice.
						_state = CheckListState.Running;
						// startIceChecking has not run: the check list gets its pairs here
						_checkList.addAll(_allPairsList);
						_mediaSession.getIceSession().getWorkScheduler().addCheckList(this);
					}
					// With PairState.failed, as passed from onConnectivityCheckFailed, every
					// frozen pair sharing the failed pair's foundation is failed too.
					pair.setState(state);
				}
			}
		} else {
			if (_state == CheckListState.Frozen) {
				startIceChecking();
			} else {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("There are no frozen Pairs for foundation = " + pairFoundation);
				}
			}
		}
	}

	/**
	 * 
	 * @param pair			pair that received a success response
	 * @param mappedAddress mapped address, received in the connectivity check response
	 * @return the ValidPair that was learned to fit the pair 
	 */
	public ValidPair createValidPair(Pair pair, InetSocketAddress mappedAddress) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Looking for local candidate fit for mappedAddress = " + mappedAddress +
					" MediaSession = " + _mediaSession);
		}
		ValidPair validPair = null;
		// The first local candidate whose address equals the mapped address becomes the valid
		// pair's local side. Its priority and foundation are recomputed against the original
		// remote candidate and the current role.
		for (LocalCandidate localCandidate : _mediaSession.getAllCandidates()) {
			if (localCandidate.getAddress().equals(mappedAddress)) {
				long pairPriority = Pair.calculatePairPriority(localCandidate, 
						pair.getRemoteCandidate(),
						_mediaSession.isControlling());
				long pairFoundation = Pair.calculatePairFoundation(localCandidate, pair.getRemoteCandidate());
				// Priority for later checks on this valid pair is computed as for a peer-reflexive
				// candidate.
				int priorityForConnectivityCheck = PriorityCalculator.getInstance().calculatePriority(CandidateType.prflx, 
						localCandidate.getObtainedAddress(), _mediaSession.getNetworkInterfaces(), localCandidate.getComponentId());

				// Component id and connection always come from the original pair.
				validPair = new ValidPair(_mediaSession,
						pair.getComponentId(),
						pairPriority,
						pairFoundation,
						pair.getIceConnection(),
						this,
						priorityForConnectivityCheck,
						localCandidate);
				break;
			}
		}		

		if (validPair == null) { // no local candidates fit. Need to learn a peer reflexive
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Peer Reflexive candidate learned.");
			}
			CandidatesCreator candidatesCreator = _mediaSession.getCandidatesCreator();
			LocalPeerReflexiveCandidate localCandidate = 
					candidatesCreator.createPeerReflexiveCandidate(pair, mappedAddress);
			// The learned valid pair keeps the original pair's priority, foundation and check
			// priority.
			validPair = new ValidPair(_mediaSession,
					pair.getComponentId(),
					pair.getPriority(),
					pair.getPairFoundation(),
					pair.getIceConnection(),
					this,
					pair.getPriorityForConnectivityCheck(),
					localCandidate);
		}
		pair.setValidPair(validPair);
		return validPair;
	}

	/**
	 * Check if the ICE checking process should be stopped according to:
	 * 
	 * The following transition SHOULD be performed: if there is a valid pair for each component 
	 * of the media stream, the ice agent SHOULD consider the check list and 
	 * triggered check list empty,
	 * and terminate the processing of Ta-timers for ordinary connectivity checks.
	 * 
	 * @param pairResponsed Pair status that triggered the check for whether the nomination phase is ready to start.
	 */
	public void completeConnectivityCheckProcess(Pair pairResponsed) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("completeConnectivityCheckProcess. MediaSession = " + _mediaSession);
		}
		// _checkListDone makes the completion work run at most once, and only while the list is
		// Running.
		if (_state != CheckListState.Running || _checkListDone) {
			if (_state == CheckListState.Completed) {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("MediaSession is Nominated.");
				}
			} else {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("Check list done. State = " + _state.toString());
				}
			}
		} else {
			if (Configuration.getInstance().checkAllPairs()) { // checking all pairs option is used
				if (havePairsInCheckList()) { // still some checks that haven't been tried
					return;
				}
			} else { // only check pairs until success for each component id is established
				// Without the check-all option, one valid pair per component ends checking even
				// when pairs are still pending.
				if (_validComponentPairs == _mediaSession.getAgreedComponentsNum()) {
					if (fLogger.isLoggable(Level.INFO)) {
						fLogger.info("We have valid pair for each component. Stop Connectivity Check for mediaSession = " + _mediaSession.toString());
					}
				} else {
					if (havePairsInCheckList()) { // still some checks that haven't been tried
						return;
					}
				}
			}
			// Set before nomination, so later successes and failures reaching this method do
			// nothing.
			_checkListDone = true;
			if (_mediaSession.isControlling()) {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("This is Controlling agent. Start nomination.");
				}
				// If the list ran out before every component had a valid pair, startNomination
				// marks it Failed.
				startNomination();
			} else { //  the controlled agent
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("This is the controlled agent. Waiting for nominated pairs");
				}
				printPairs();
			}
		}
	}

	/**
	 * Check if there are waiting, in progress, or frozen pairs
	 * 
	 * @return boolean value of <do there remain pairs to check?>
	 */
	private boolean havePairsInCheckList() {
		// Succeeded and failed pairs count as finished. The triggered queue is not consulted.
		for (Pair pair : _checkList) {
			if (pair.getState() == PairState.waiting || pair.getState() == PairState.in_progress ||
					pair.getState() == PairState.frozen) {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("CheckList not done yet.");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Select from the valid list the pairs that will be nominated. 
	 * For each component the pair with the highest priority is selected.
	 * Start connectivity check with the useCandidate attribute.
	 */
	private void startNomination() {
		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info("Start Nomination for MediaSession = " + _mediaSession);
		}
		// Example: with two agreed components and valid pairs only for component 1, nomination is
		// not attempted and the session is reported failed.
		if (_validComponentPairs == _mediaSession.getAgreedComponentsNum()) {
			Collections.sort(_validList, new PairCompare()); // sort the valid list from the highest priority
			Set<Integer> selectedComponents = new HashSet<Integer>();
			printPairs();
			Iterator<ValidPair> iter = _validList.iterator();
			// The first pair seen per component is its highest-priority valid pair. The loop stops
			// as soon as every component has one.
			while (selectedComponents.size() < _mediaSession.getAgreedComponentsNum() && iter.hasNext()) {
				ValidPair validPair = iter.next();
				if (!selectedComponents.contains(validPair.getComponentId())) {
					selectedComponents.add(validPair.getComponentId());
					// Chosen valid pairs go through the trigger queue, ahead of any ordinary
					// check.
					addToTriggerQueue(validPair);
				}
			}
		} else {
			if (fLogger.isLoggable(Level.WARNING)) {
				fLogger.warning("Can't nominate - not enaugh valid paris found");
				printPairs();
			}
			_state = CheckListState.Failed;
			// Notify MediaSessionListener that MediaSession is Failed.
			_mediaSession.callMediaSessionReady(false);
		}
	}

	/**
	 * A new Pair has been nominated 
	 * 
	 * Removes the pairs of the nominated component from the triggered check list,
	 * removes its waiting and frozen pairs from the check list, and cancels its
	 * in-progress checks on pairs with a lower priority than the nominated pair.
	 * 
	 * @param nominatedPair
	 */
	private void nominatedComponentReceived(Pair nominatedPair) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("NominatedComponentReceived for ComponentId = " + nominatedPair.getComponentId()
					+ " NominatedPair" + nominatedPair);
		}

		// Every queued triggered check for the nominated component is dropped, whatever its
		// priority.
		for (Iterator<TriggeredPair> iter = _triggeredCheckList.iterator(); iter.hasNext();) {
			TriggeredPair triggeredPair = iter.next();
			if (triggeredPair.getComponentId() == nominatedPair.getComponentId()) {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("Removing pair from the triggeredCheckList = " + triggeredPair);
				}
				iter.remove();
			}
		}
		for (Iterator<Pair> iter = _checkList.iterator(); iter.hasNext();) {
			Pair checkListPair = iter.next();
			if (checkListPair.getComponentId() == nominatedPair.getComponentId()) {
				if (checkListPair.getState() == PairState.waiting ||
						checkListPair.getState() == PairState.frozen) {
					if (fLogger.isLoggable(Level.FINE)) {
						fLogger.fine("Removing pair from the checkList = " + checkListPair);
					}
					iter.remove();
				} else if (checkListPair.getState() == PairState.in_progress &&
						checkListPair.getPriority() < nominatedPair.getPriority()) {
					if (fLogger.isLoggable(Level.FINE)) {
						fLogger.fine("Canceling ConnectivityCheck for pair = "
								+ checkListPair);
					}
					// In-progress checks with priority equal to or above the nominated pair keep
					// running. Succeeded and failed pairs stay in the list.
					checkListPair.cancelConnectivityCheck();
					iter.remove();
				}
			}
		}
	}

	/**
	 * 
	 * @param nominatedPair valid Pair that was nominated by the controlling agent
	 */
	public synchronized void newNominatedValidPair(ValidPair nominatedPair) {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("nominatedResponseReceived for valid Pair = " + nominatedPair);
		}
		boolean newNominatedComponent = true; // not already got a nomination for this component?
		for (ValidPair validPair : _validList) {
			if (validPair.isNominated() &&
					validPair.getComponentId() == nominatedPair.getComponentId()) {
				newNominatedComponent = false;
				break;
			}
		}
		// Checked before the flag is set, so nominating a component that already has a nominated
		// valid pair does not raise the count.
		nominatedPair.setIsNominated(true);
		if (newNominatedComponent) {
			_nominatedComponentsNumber++;
		}
		checkIfSessionNominated();
	}
	
	/**
	 * Network inconsistency can't be established. Failed for this IceSession
	 */
	public synchronized void failedNominatePair(ValidPair nominatedPair) {
		if (fLogger.isLoggable(Level.INFO)) {
			fLogger.info("Network inconsistency - Failed to nominate Pair  = " + nominatedPair);
		}
		// Failed also makes every later executeWork tick a no-op.
		_state = CheckListState.Failed;
		// Notify MediaSessionListener that MediaSession is Failed.
		_mediaSession.callMediaSessionReady(false);
	}

	/**
	 * Check if every component id has a nominated valid pair
	 */
	private void checkIfSessionNominated() {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("checkIfSessionReady. MediaSession = " + _mediaSession);
		}
		// This early return makes addPairToUse and callMediaSessionReady(true) run only once.
		if (_state == CheckListState.Completed) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("MediaSession already completed.");
			}
			return;
		}

		if (_nominatedComponentsNumber == _mediaSession.getAgreedComponentsNum()) { // if every component has nominated
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("ICE process completed. Nominated Pair was found for every component. MediaSession = " +
						_mediaSession);
			}
			// Leaving Running is what stops ordinary checks, since executeWork returns early in
			// every other state.
			_state = CheckListState.Completed;
			for (ValidPair pair : _validList) {// add nominated pairs to the media session
				if (pair.isNominated()) {
					_mediaSession.addPairToUse(pair);
					if (fLogger.isLoggable(Level.FINE)) {
						fLogger.fine("Adding Nominated = " + pair);
					}
				} else {
					if (fLogger.isLoggable(Level.FINE)) {
						fLogger.fine("Not nominated = " + pair);
					}
				}
			}
			// stop the processing of the timers Ta for ordinary and 
			// triggered connectivity checks and clear the triggered check queue.
			_triggeredCheckList.clear();
			_mediaSession.callMediaSessionReady(true);
		} else {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Continue nomination.");
			}
		}
	}

	/**
	 * Occurs when a Stray Connectivity Check is detected, 
	 * i.e. there is no matching Pair in the Connection list for this Connection,
	 *  it MUST create a new pair using this connection. 
	 * @param iceConnection - IceConnection the ConnectivityCheck was received on
	 * @param priority - Priority included in this ConnectivityCheck message
	 * @param useCandidate - UseCandidate flag included in this ConnectivityCheck message
	 * @param isControlling - IsControlling flag included in this ConnectivityCheck message
	 * @param isControlled - IsControlled flag included in this ConnectivityCheck message
	 * @param tieBreaker - TieBreaker value included in this ConnectivityCheck message
	 */
	public synchronized void onStrayConnectivityCheck(IceConnection iceConnection, 
													  int priority, 
													  boolean useCandidate, 
													  boolean isControlling, 
													  boolean isControlled, 
													  long tieBreaker) {
		
		if (_state == CheckListState.Closed) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("MediaSession was already closed = " + _mediaSession);
			}
			return;
		}
		
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Received a Stray connectivity check from: " + iceConnection + " MediaSession = " +
		                  _mediaSession);
		}
		// A check that causes a role conflict error gets no success response and creates no pair.
		if(isRoleConflict(iceConnection, isControlling, isControlled, tieBreaker))
		{
			if (fLogger.isLoggable(Level.FINE)) {
			   fLogger.fine("Role Conflict detected. Error sent = " + iceConnection);
			}
			return;
		}
		
		// Send a successful connectivity check response
		iceConnection.sendConnectivityCheckResponse();
		
		// In case the assembly of pairs has not started yet,
		// save the Stray ConnectivityCheck to create a pair later
		// on, when possible
		
		if (_allPairsList == null || _allPairsList.size() == 0) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Adding waiting Stray Connecivity Check on connection = " + iceConnection);
			}
			
			// Replayed by createPairs, which first tries to match each one to a new pair by local
			// and remote address.
			_waitingStrayConnectivityChecks.add(new WaitingConnectivityCheck(
					                                                iceConnection, 
					                                                priority, 
					                                                useCandidate, 
					                                                isControlling,
					                                                isControlled, 
					                                                tieBreaker));
		} else {
			
			// otherwise, find matching LocalCandidate and RemoteCandidate, 
			// to create a new Pair
			checkStrayConnectivityCheck(iceConnection, priority, useCandidate, isControlling, isControlled, tieBreaker);
		}
	}

	/**
	 * Find or create the pair for a stray connectivity check and add it to the trigger queue
	 */
	private void checkStrayConnectivityCheck(IceConnection iceConnection, 
			                                int priority, 
			                                boolean useCandidate, 
							                boolean isControlling, 
							                boolean isControlled, 
							                long tieBreaker) {
		
		// Stays -1 when no local candidate has the connection's local address. Then no pair or
		// remote candidate matches, and getLocalPairedCandidate finds nothing, so only the severe
		// log below runs, though a peer-reflexive remote candidate is still added to the session.
		int componentId = -1;
		
		// search among LocalCandidates if matching local address exists
		for (LocalCandidate lcandidate : _mediaSession.getLocalCandidateList()) {
			if (lcandidate.getAddress().equals(iceConnection.getLocalAddress())) {
				componentId = lcandidate.getComponentId();
				break;
			}
		}
		
		// search among current Pairs to see if there is remaining Pair for 
		// this ice connection
		for (Pair pair : _allPairsList) {
			if (pair.getComponentId() == componentId &&
					pair.getLocalCandidate().getAddress().equals(iceConnection.getLocalAddress()) && 
					pair.getRemoteCandidate().getAddress().equals(iceConnection.getRemoteAddress())) {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("Found Pair for ice Connection. Pair = " + pair + " connection = " +
		                iceConnection);
				}
				// An existing pair is bound to the connection the check arrived on before it is
				// queued.
				pair.setListenersOnConnection(iceConnection);
				addToTriggerQueue(pair);
				return;
			}
		}
		
		// search among RemoteCandidates if there is an RemoteCandidate that can
		// be paired with the LocalCandidate
		Candidate remoteCandidate = getRemoteCandidate(componentId, iceConnection);

		if (remoteCandidate == null) { 
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Create new Peer Reflexive from Connection" + iceConnection); 
			}
			// if not, create a Remote Peer Reflexive, that will be included in
			// new Pair
			remoteCandidate = new Candidate(iceConnection.getRemoteAddress(), 
					ProtocolType.UDP, componentId, 
					priority, 
					9999, 
					CandidateType.prflx);

			// The learned candidate, carrying the connection's remote address and the priority
			// from the received check, is registered with the media session.
			_mediaSession.addRemoteCandidate(remoteCandidate);
		}
				
		LocalCandidate localCandidate = getLocalPairedCandidate(componentId, iceConnection, remoteCandidate);

		if (localCandidate != null) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Create new pair for localCandidate" + localCandidate + " remoteCandidate = " + remoteCandidate);
			}
			Pair cPair = new Pair(_mediaSession, 
					localCandidate, 
					remoteCandidate, 
					_mediaSession.isControlling(), 
					this, 
					iceConnection);
			// Goes through addPair, so if an equal pair with higher or equal priority is already
			// present, that pair is kept and this one is only queued.
			addPair(cPair);
			
			// send the Connectivity Check to the appropriate recently created pair
			addToTriggerQueue(cPair);
		} else {
			if (fLogger.isLoggable(Level.SEVERE)) {
				fLogger.severe("Error !!! This should not happen !!!! ");
			}
		}
	}

	/**
	 * Find the local candidate on the connection's local address that can be paired with the remote candidate
	 * 
	 * @return the local candidate, or null if none fits
	 */
	private LocalCandidate getLocalPairedCandidate(int componentId,
			                                       IceConnection iceConnection, 
                                                   Candidate remoteCandidate) {
		
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("getLocalPairedCandidate " +
					" MediaSession = " + _mediaSession + 
					" for componentId = " + componentId + 
					" RemoteCanidate = " + remoteCandidate +
					" IceConnection = " + iceConnection);
		}
		
		for (LocalCandidate localCandidate : _mediaSession.getLocalCandidateList()) {
			if (localCandidate.getAddress().equals(iceConnection.getLocalAddress()) &&
				localCandidate.canBePaired(remoteCandidate)) {
				return localCandidate;
			}
		}		
		return null;
	}

	/**
	 * Find the remote candidate of the component on the connection's remote address
	 * 
	 * @return the remote candidate, or null if none fits
	 */
	private Candidate getRemoteCandidate(int componentId, IceConnection iceConnection) {
		Candidate remoteCandidate = null;		
		for (ICandidate rCandidate : _remoteCandidatesList) {
			if (rCandidate.getComponentId() == componentId && 
					rCandidate.getAddress().equals(iceConnection.getRemoteAddress())) {
				remoteCandidate = (Candidate)rCandidate;
				break;
			}
		}
		return remoteCandidate;
	}

	/**
	 * If the agent is in the controlling role, and the TIE-BREAKER value is
     * greater than the agent's tie-breaker value, the agent MUST switch to
     * the controlled role.  If the agent is in the controlled role, and the
     * TIE-BREAKER value is less than the agent's tie-breaker value, the agent
     * MUST switch to the controlling role.
	 * @param remoteTieBreaker TieBreaker value included in this ConnectivityCheck message
	 * @return true - in case the agent is in the controlling role, and the TIE-BREAKER <br>
	 *         value is less than the agent's tie-breaker value, or the agent is in the controlled role, 
	 *         and the TIE-BREAKER value is  greater than the agent's tie-breaker value 
	 */
	public boolean sendServerRoleConflictError(IceConnection iceConnection, 
			                                   long remoteTieBreaker) {
		boolean sendRoleConflictResponse = false;
		// Only the local and remote tie-breakers decide. While controlling, an equal or larger
		// local value sends the error and keeps the role. While controlled, a larger remote value
		// does; for example, local 5 and remote 8 send the error.
		if (_mediaSession.isControlling()) {
			if (Pair.s_tieBreaker >= remoteTieBreaker)
				sendRoleConflictResponse = true;
		} else { // this agent is controlled
			if (Pair.s_tieBreaker < remoteTieBreaker)
				sendRoleConflictResponse = true;
		}
		// s_tieBreaker is a static field of Pair, so every session compares against the same local
		// value.
		if (sendRoleConflictResponse) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("MediaSession " + _mediaSession + " sendServerRoleConflictError = " +
											"send Error response on connection = " + iceConnection);
			}
			iceConnection.sendConnectivityCheckRoleConflictResponse();
		}
		return sendRoleConflictResponse;
	}

	/**
	 * If both agents are controlling or controlled, there is a role conflict
	 * @param iceConnection connection the check was received on
	 * @param isControlling remote Agent is controlling
	 * @param isControlled  remote Agent is controlled
	 * @param tieBreaker remote tie-breaker value
	 * @return true, if a role conflict error response was sent
	 */
	private boolean isRoleConflict(IceConnection iceConnection,
			boolean isControlling, 
			boolean isControlled, 
			long tieBreaker)
	{
		// A conflict exists only when both sides claim the same role. When no error is sent, this
		// agent switches role and false lets the check continue normally.
		if (((_mediaSession.isControlling() && isControlling) ||
			(!_mediaSession.isControlling() &&  isControlled))) {
		
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("roleConflict detected : " + 
						" MediaSession = " + _mediaSession +
						"_session.isControlling() = " + _mediaSession.isControlling() +
						" remote isControlled = " + isControlled +
						" remote isControlling = " + isControlling);
			}
			if (sendServerRoleConflictError(iceConnection, tieBreaker)) {
				return true;
			} else {
				roleConflict();
			}
		}
		return false;
	}
	
	/**
	 * Occurs when there is a ConnectivityCheck on an existing Pair
	 * 
	 * Sends the response and, unless the Pair already succeeded, adds it to the trigger queue
	 * 
	 * @param pair - Pair that received the ConnectivityCheck message
	 */
	public synchronized void onConnectivityCheck(Pair pair, 
											     int priority, 
			                                     boolean useCandidate, 
				                                 boolean isControlling, 
				                                 boolean isControlled, 
				                                 long tieBreaker)
	{
		if (_state == CheckListState.Closed) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("MediaSession was already closed = " + _mediaSession);
			}
			return;
		}
		
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Connectivity Check Received for Pair = " + pair);
		}
		if(isRoleConflict(pair.getIceConnection(), isControlling, isControlled, tieBreaker))
		{
			if (fLogger.isLoggable(Level.FINE)) {
			   fLogger.fine("Role Conflict detected. Error sent = " + pair);
			}
			return;
		}
		// The response goes out before the state is examined, so a succeeded pair still answers
		// the peer.
		pair.sendConnectivityCheckResponse();
		if (pair.getState() == PairState.succeeded) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("This pair is already succeeded. Pair = " + pair);
			}
		} else {
			// An outstanding check is cancelled, and the pair is checked again through the trigger
			// queue.
			if (pair.getState() == PairState.in_progress) {
				pair.cancelConnectivityCheck();
			}
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("addToTriggeredCheckList connection = " + pair);
			}
			addToTriggerQueue(pair);
		}
		// Only the controlled agent acts on use-candidate. A succeeded pair is nominated at once,
		// and its component's other checks are pruned first.
		if (!_mediaSession.isControlling() && useCandidate) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Controlled  && useCandidate == true");
			}
			if (pair.getState() == PairState.succeeded) {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("Nominate the pair" + pair);
				}
				nominatedComponentReceived(pair);
				newNominatedValidPair(pair.getValidPair());
			} else {
				if (fLogger.isLoggable(Level.FINE)) {
					fLogger.fine("This pair is waiting state. Will be nominated when success response received. Pair = " + pair);
				}
				// Read back in onConnectivityCheckSucceeded once the success response arrives.
				pair.setNominatedWhenResponseArrive(true);
			}
		}
	}

	/**
	 * Occurs when the status of a Pair has gone into state Succeeded
	 * If the mapped address received from the ConnectivityCheckResponse matches the LocalCandidate.Address
	 * a new Valid Pair is created, and set to replace the representing Pair in the list.
	 * 
	 * @param pair - Pair that received response
	 * @param mappedAddress - address received inside the ConnectivityCheckResponse
	 */
	public synchronized void onConnectivityCheckSucceeded(Pair pair, InetSocketAddress mappedAddress) {

		if (_state == CheckListState.Closed) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("MediaSession was already closed = " + _mediaSession);
			}
			return;
		}
		
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Received success connectivity check. on Pair = " + pair);
		}
		
		// Repeated successes for a pair are ignored, so its valid pair is created only once.
		if (pair.getState() == PairState.succeeded) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Pair already in succeeded state. Ignoring.");
			}
			return;
		}
		
		if (_triggeredCheckList.contains(pair)) {
			// Dequeued so the pair is not checked again after succeeding.
			_triggeredCheckList.remove(pair);
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("Pair was in trigger queue. Removed.");
			}
		}
		// Set before completeConnectivityCheckProcess, so havePairsInCheckList no longer counts it
		// as pending.
		pair.setState(PairState.succeeded);
		
		ValidPair validPair = null;
		// if the mapped address equals the local address of the current pair
		if (mappedAddress.equals(pair.getLocalCandidate().getAddress())) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("This is valid Pair.");
			}
			validPair = pair.createValidPair();
		} else {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("The mapped Address is different them LocalCandidate Address.");
			}
			
			validPair = createValidPair(pair, mappedAddress);
		}
		addValidPair(validPair);
		// Nomination follows addValidPair, so the valid pair already counts toward its component.
		if (!_mediaSession.isControlling() &&
				pair.isNominateWhenResponseArrive()) {
			newNominatedValidPair(validPair);
		}
		completeConnectivityCheckProcess(pair);
	}

	/**
	 * Event raised when There is a role conflict while sending ConnectivityCheck to this Pair 
	 * This will cause role switch on the MediaSesssion, and adding the Pair 
	 * to the trigger queue. Then the pair will be checked later.
	 */
	public synchronized void onConnectivityCheckRoleConflict(Pair pair) {
		if (_state == CheckListState.Closed) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("MediaSession was already closed = " + _mediaSession);
			}
			return;
		}
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("onConnectivityCheckRoleConflict Pair = " + pair);
		}
		// roleConflict flips the role only the first time. Either way, the pair is set to waiting
		// and queued again.
		roleConflict();
		addToTriggerQueue(pair);
	}

	/**
	 * Event raised when a connectivity check fails 
	 * 
	 * state the Pair to failed
	 */
	public synchronized void onConnectivityCheckFailed(Pair pair) {
		if (_state == CheckListState.Closed) {
			if (fLogger.isLoggable(Level.FINE)) {
				fLogger.fine("MediaSession was already closed = " + _mediaSession);
			}
			return;
		}
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("Failed Connectivity Check. Pair = " + pair);
		}
		pair.setState(PairState.failed);
		// After failing the foundation, the completion check may end the list if nothing remains
		// pending.
		unfreezeFoundation(pair.getPairFoundation(), PairState.failed);
		completeConnectivityCheckProcess(pair);
	}

	/**
	 * Display all pairs
	 */
	public void printPairs() {
		if (fLogger.isLoggable(Level.INFO)) {
			StringBuffer buff = new StringBuffer();
			buff.append("\n All pairs are:\n");
			buff.append(TraceFormatter.padSpace("Comp", 6));
			buff.append(TraceFormatter.padSpace("Local", 50));
			buff.append(TraceFormatter.padSpace("Type", 10));
			buff.append(TraceFormatter.padSpace("Remote", 50));
			buff.append(TraceFormatter.padSpace("Type", 10));
			buff.append(TraceFormatter.padSpace("State", 15));
			buff.append(TraceFormatter.padSpace("Priority", 20));
			buff.append(TraceFormatter.padSpace("Foundation", 20));
			buff.append(TraceFormatter.padSpace("Pair", 10));

			for (Pair p : _allPairsList) {
				buff.append("\n");
				buff.append(TraceFormatter.padSpace(String.valueOf(p.getLocalCandidate().getComponentId()), 6));
				buff.append(TraceFormatter.padSpace(p.getLocalCandidate().getAddress().toString(), 50));
				buff.append(TraceFormatter.padSpace(p.getLocalCandidate().getCandidateType().toString(), 10));
				buff.append(TraceFormatter.padSpace(p.getRemoteCandidate().getAddress().toString(), 50));
				buff.append(TraceFormatter.padSpace(p.getRemoteCandidate().getCandidateType().toString(), 10));
				buff.append(TraceFormatter.padSpace(p.getState().toString(), 15));
				buff.append(TraceFormatter.padSpace(String.valueOf(p.getPriority()), 20));
				buff.append(TraceFormatter.padSpace(String.valueOf(p.getPairFoundation()), 20));
				// The hash code tells apart pairs whose other columns are identical.
				buff.append(p.hashCode());
			}
			fLogger.info(buff.toString());
		}
	}

	/**
	 * Print Pairs Per Foundation
	 */
	private void printPairsPerFoundation() {
		if (fLogger.isLoggable(Level.FINE)) {
			for (Long foundation : _foundationTable.keySet()) {
				FoundationPairs foundationPairs = _foundationTable.get(foundation);
				if (foundationPairs != null) {
					fLogger.fine("Foundation = " + foundation + "\n Pairs = " + foundationPairs.toString());
				}
			}
		}
	}
	
	/**
	 * Prints the CheckList
	 */
	public void printCheckList() {
		if (fLogger.isLoggable(Level.FINE)) {
			fLogger.fine("CheckList :");
			for (Pair p : _checkList) {
				fLogger.fine("Pair = " + p);
			}
		}
	}

	/**
	 * Mark the check list as closed 
	 */
	public synchronized void close() {
		// Closed turns the event handlers into no-ops and stops executeWork. The lists are left as
		// they are.
		_state = CheckListState.Closed;
	}
	
	/**
	 * compares pair's priorities 
	 *
	 */
	static class PairCompare implements Comparator<TriggeredPair> {
		public int compare(TriggeredPair o1, TriggeredPair o2) {
			// Sorts by descending priority, so priorities 5 and 9 order as 9, 5. Comparing rather
			// than subtracting avoids overflow on large priorities.
			if (o2.getPriority() > o1.getPriority()) {
				return 1;
			}
			if (o2.getPriority() == o1.getPriority()) {
				return 0;
			}
			return -1;
		}
	}
}
