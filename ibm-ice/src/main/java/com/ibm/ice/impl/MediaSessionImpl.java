package com.ibm.ice.impl;

import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.MediaSession;
import com.ibm.ice.api.MediaSessionListener;
import com.ibm.ice.candidates.Candidate;
import com.ibm.ice.candidates.CandidatesCreator;
import com.ibm.ice.candidates.InterfacesHolder;
import com.ibm.ice.candidates.LocalCandidate;
import com.ibm.ice.connections.IceConnection;
import com.ibm.ice.pairs.CheckListState;
import com.ibm.ice.pairs.ConnectivityCheckEngine;
import com.ibm.ice.pairs.Pair;
import com.ibm.ice.pairs.ValidPair;
import com.ibm.ice.pairs.WaitingConnectivityCheck;
import com.ibm.stun.utils.TraceFormatter;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is also a one-shot TimerTask: run() releases unused local connections 3 seconds after
 * the session becomes ready or fails. A TimerTask can be scheduled only once, so
 * callMediaSessionReady may run only once per instance.
 */
public class MediaSessionImpl extends TimerTask implements MediaSession {

	private static final Logger fLogger = Logger.getLogger(MediaSessionImpl.class.getName());

	// A map containing the selected pairs, keyed by component ID
	private Map<Integer, ValidPair> _selectedPairs = new ConcurrentHashMap<Integer, ValidPair>(); // read unlocked by sendData
	
	
	// This variable holds the MediaSessionListener reference passed by the user
	private MediaSessionListener _lstr = null;

	// Indicates whether the remote supports ICE
	private boolean _remoteSupportsIce = false; 	
	
	// The component IDs
	private int[] _componentIds;
	
	// The number of components that both sides agreed on
	private int _agreedComponentsNum = 0;
	
	// A list of ports for the local candidates
	private int[] _ports;
	
	// Holds the address of the TURN server if it has been configured
	private InetSocketAddress _turnServerAddr;
	
	// A reference to the active network interfaces for this machine
	private InterfacesHolder _interfaces = new InterfacesHolder();

	// The candidates creator	
	private CandidatesCreator _candidatesCreator;

	// A map containing the default candidates
	private HashMap<Integer, Candidate> _defaultCandidates = new HashMap<Integer, Candidate> ();

	// The ICE engine
	private ConnectivityCheckEngine _iceEngine = new ConnectivityCheckEngine(this);
	
	// The remote candidates
	private List<ICandidate> _remoteCandidates = new Vector<ICandidate>();
	
	// A flag to indicate whether this side is controlling or not
	boolean _isControlling = true;
	
	// A reference to the parent ICE session
	IceSessionImpl _iceSession = null;
	
	// A flag to indicate if this is the first media session in its ICE session
	private boolean _isFirstMediaSession = false;
	
	// Indicates whether the connections of the unused local candidates were already released
	private boolean _unnecessaryConnectionClosed;

	// Runs this task once the media session is ready or failed; a daemon, cancelled when it ran or at close
	private Timer _releaseTimer = null;
	
	// Holds ipv6 enabled or disabled
	private boolean _enableLocalIPV6 = false;

	// Holds the session ID and hash code for tracing
	private String _myId = null;

	/**
	 * This constructor is called per mediaSession by controlled side (the one that receives the offer). 
	 * @param lstr the listener that will get the callback methods
	 * @param componentIds a list of the component IDs
	 * @param ports a list of the local ports to be used by the candidates
	 * @param turnServer the address of the TURN server
	 * @param remoteCandidates the list of remote candidates that were received in the offer
	 * @param remoteSupportsIce a flag indicating if the remote side supports ICE or not
	 * @param iceSession the IceSession this MediaSession belongs to 
	 * @param enableLocalIPV6 whether to create IPV6 candidates or not
	 * @param isFirstMediaSession indicates if this is the first MediaSession for the IceSession
	 */
	public MediaSessionImpl(MediaSessionListener lstr, int[] componentIds, int[] ports, InetSocketAddress turnServer, List<ICandidate> remoteCandidates, boolean remoteSupportsIce, IceSessionImpl iceSession, boolean enableLocalIPV6, boolean isFirstMediaSession)
	{
		_iceSession = iceSession;
		// The controlled side receives the offer, so its remote candidates are known up front. The
		// agreed count is set later, in callMediaSessionCreated.
		_isControlling = false;
		_lstr = lstr;
		_componentIds = componentIds;
		_turnServerAddr = turnServer;
		_isFirstMediaSession = isFirstMediaSession;
		_candidatesCreator = new CandidatesCreator(this);
		_ports = ports;
		_remoteSupportsIce = remoteSupportsIce;
		// Copies the references into this session's own list, so later changes to the caller's
		// list do not reach it.
		_remoteCandidates.addAll(remoteCandidates);
		_enableLocalIPV6 = enableLocalIPV6;
		if (fLogger.isLoggable(Level.INFO))
			fLogger.info(this.toString() + "New MediaSession for:" + Arrays.toString(componentIds) + " ports = " +Arrays.toString(_ports) + " enableIpv6 = " + _enableLocalIPV6 + " isFirstMediaSession = " + _isFirstMediaSession + " turnServer = " + _turnServerAddr);
	}

	/**
	 * This constructor is called by controlling side. 
	 * There is no remote candidates. This is why this no parameter "remoteCandidates" in this constructor.
	 * @param lstr the listener that will get the callback methods
	 * @param componentIds a list of the component IDs
	 * @param ports a list of the local ports to be used by the candidates
	 * @param turnServer the address of the TURN server
	 * @param iceSession the IceSession this MediaSession belongs to 
	 * @param enableLocalIPV6 whether to create IPV6 candidates or not
	 * @param isFirstMediaSession indicates if this is the first MediaSession for the IceSession
	 */
	public MediaSessionImpl(MediaSessionListener lstr, int[] componentIds, int[] ports, InetSocketAddress turnServer, IceSessionImpl iceSession, boolean enableLocalIPV6, boolean isFirstMediaSession)
	{
		_iceSession = iceSession;
		_lstr = lstr;
		_componentIds = componentIds;
		_turnServerAddr = turnServer;
		_isFirstMediaSession = isFirstMediaSession;
		_candidatesCreator = new CandidatesCreator(this);
		_ports = ports;
		_enableLocalIPV6 = enableLocalIPV6;
		if (fLogger.isLoggable(Level.INFO))
			fLogger.info(this.toString() + "New MediaSession for components:" + Arrays.toString(componentIds) + " ports = " +Arrays.toString(_ports) + " enableIpv6 = " + _enableLocalIPV6 + " isFirstMediaSession = " + _isFirstMediaSession + " turnServer = " + _turnServerAddr);
	}

	/**
	 * This method is invoked upon creation to kick off the ICE process.
	 */
	public void init() 
	{
		// start the gathering phase
		_candidatesCreator.gatherCandidates(_enableLocalIPV6); 					
	}
	
	/**
	 * This method is invoked by the LocalCandidate class when a stray connections arrives.
	 * @param iceConnection the connection
	 * @param priority the priority we received from the remote side
	 * @param useCandidate if the remote side selects to use this connection check
	 * @param isControlling if the remote side is announcing it is controlling
	 * @param isControlled if the remote side is announcing it is controlled
	 * @param tieBreaker the remote side tie breaker value
	 */
	public void onStrayConnectivityCheck(IceConnection iceConnection, int priority, boolean useCandidate, boolean isControlling, boolean isControlled, long tieBreaker)
	{
		if (fLogger.isLoggable(Level.FINE)) 
			fLogger.fine(this.toString() + "IceConnection = " + iceConnection);
		getIceEngine().onStrayConnectivityCheck(iceConnection, priority, useCandidate, isControlling, isControlled, tieBreaker);
	}
	
	/**
	 * This method find out how many components the agent even at the end. 
	 * This can be different than what THIS system can provide, since the other side might offer less components than us
	 */
	private void setAgreedComponents()
	{
		// Counts the distinct component IDs among the remote candidates; e.g. candidates for
		// components 1, 1 and 2 give 2. With no remote candidates the count is 0.
		Vector<Integer> agreedComponents = new Vector<Integer>();
		for (ICandidate remoteCandidate:_remoteCandidates)
			if (!agreedComponents.contains(remoteCandidate.getComponentId()))
				agreedComponents.add(remoteCandidate.getComponentId());

		_agreedComponentsNum = agreedComponents.size();

		if (fLogger.isLoggable(Level.INFO))
			fLogger.info(this.toString() + "Agreed Components number = " + _agreedComponentsNum);
	}
	
	/*
	 * @see com.ibm.ice.api.MediaSession#getComponentIds()
	 */
	public int[] getComponentIds() {
		return _componentIds;
	}

	/**
	 * Gets the ports array
	 * @return the ports array
	 */
	public int[] getPorts() {
		return _ports;
	}
	
	/*
	 * @see com.ibm.ice.api.MediaSession#startIceProcess()
	 */
	public void startIceProcess() {
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine( this.toString() + "startIceChecking for mediaSession = " + this.toString());
		_iceEngine.startIceChecking();
	}

	/*
	 * @see com.ibm.ice.api.MediaSession#setRemoteCandidates(java.util.List, boolean)
	 */
	public void setRemoteCandidates(List<ICandidate> remoteCandidates, boolean remoteSupportsIce) {
		// Without ICE the given candidates are ignored. The session is reported ready at once with
		// the default candidates, and no checks are run.
		if (remoteSupportsIce){
			_remoteSupportsIce = remoteSupportsIce;
			// Appends to the candidates already held, such as those from the offer or from
			// addRemoteCandidate.
			_remoteCandidates.addAll(remoteCandidates);
			printRemoteCandidates();
			setAgreedComponents();
			_iceEngine.setRemoteCandidates(_remoteCandidates);
		}
		else {
			if (fLogger.isLoggable(Level.INFO))
				fLogger.info(this.toString() + "setRemoteCandidates. Remote is not supporting ICE. MediaSession is ready." );
			callMediaSessionReady(true);
		}
	}
	
	/*
	 * @see com.ibm.ice.api.MediaSession#addRemoteCandidate(com.ibm.ice.api.ICandidate)
	 */
	public void addRemoteCandidate(ICandidate remoteCandidate) {
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine(this.toString() + "addRemoteCandidate = " + remoteCandidate );
		// Only appends; the agreed component count is not recomputed here.
		_remoteCandidates.add(remoteCandidate);
	}

	/**
	 * Synchronized so the lookup and the put act as one step. The first valid pair for a component
	 * wins; later pairs for it are only logged and get no keep-alive.
	 */
	public synchronized void addPairToUse(ValidPair validPair) {
		if (fLogger.isLoggable(Level.INFO)) fLogger.info(this.toString() + "addPairToUse = " + validPair);
		
		ValidPair existingPair = _selectedPairs.get(validPair.getComponentId());
		if (existingPair==null) {
			//element does not exist in current map
			_selectedPairs.put(validPair.getComponentId(), validPair);
			validPair.getIceConnection().startKeepAlive();
			Candidate localDefaultCandidate = _defaultCandidates.get(validPair.getComponentId());
			// Identity check. When the selected local candidate is not the default one, it becomes
			// the new default.
			if (localDefaultCandidate != validPair.getLocalCandidate()){
				replaceDefault(validPair.getLocalCandidate()); // tells the listener once checks completed
			}
		}
		else
		{
			// The pair already exists
			if (isControlling())
			{
			if (fLogger.isLoggable(Level.SEVERE))
					fLogger.severe(this.toString() + "Should not get here. = " + validPair); 
			}
			else
			{
				if (fLogger.isLoggable(Level.FINE))
						fLogger.fine(this.toString() + "The pair already exists = " + validPair); 
			}
		}
	}

	/**
	 * @return the local candidates list
	 */
	public List<LocalCandidate> getLocalCandidateList()
	{
		return _candidatesCreator.getLocalCandidateList();
	}

	/**
	 * This method returns the selected (default) candidates of the MediaSession
	 * @return The default candidates, keyed by component ID
	 */
	public Map<Integer, ? extends ICandidate> getSelectedCandidateList()
	{
		// Same live map as getDefaultCandidateList, so callers see later replacements.
		return _defaultCandidates;
	}
	
	/**
	 * This method is invoked when the MediaSeesion has properly been created
	 */
	public void callMediaSessionCreated()
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine(this.toString() +  "Media session Created ");
		printLocalCandidates();
		printDefaultCandidates();
		// Only the controlled side has remote candidates at this point; the controlling side gets
		// them through setRemoteCandidates.
		if (!isControlling()) 
		{
			printRemoteCandidates();
			setAgreedComponents();
			_iceEngine.setRemoteCandidates(_remoteCandidates);
		}
		_iceSession.mediaSessionCreated(this);
	}

	/**
	 * This method gets called when the status of the mediaSession changes
	 * @param created
	 */
	public void callMediaSessionReady(boolean created)
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine( this.toString() + "callMediaSessionReady. Created = " + created);
		
		_releaseTimer = new Timer(true);			// The timer is used to close the unused Local Candidates connections. 
		// run() fires once, 3000 ms from now, on the timer's daemon thread, which does not keep
		// the JVM alive.
		_releaseTimer.schedule(this, 3000);
	
			// The ice session is notified before the listener.
			_iceSession.mediaSessionReady(this, created);
			if (created)
			{
				printSelectedPairs();
				// The listener gets the live default map, not a copy.
				_lstr.mediaSessionReadyToUse(this, _defaultCandidates);
			}
			else
				_lstr.mediaSessionNegotiationFailed(this);
	}

	/**
	 * This method returns a list with all the local candidates independently whether the candidate is in the list of default candidates or is a redundant local candidate
	 * @return the list of local candidates
	 */
	public List<LocalCandidate> getAllCandidates()
	{
		List<LocalCandidate> allCandidatesList = new Vector<LocalCandidate>();
		// If either getter throws NullPointerException, the candidates added so far are returned,
		// possibly none.
		try
		{
			allCandidatesList.addAll(getLocalCandidateList());
			allCandidatesList.addAll(_candidatesCreator.getRedundantLocalCandidateList()); 
		}
		catch (NullPointerException e){}
		return allCandidatesList;
	}

	// This method is a TimerTask and is scheduled after the media Session is completed.
	// This method closes all the local candidates connections which are not used. 
	@Override
	public synchronized void run() {
		_releaseTimer.cancel(); // its one task: the timer's thread ends with it
		// run() and close() share this flag and are both synchronized, so the release runs at most
		// once.
		if (!_unnecessaryConnectionClosed)
		{
			if (fLogger.isLoggable(Level.INFO))
				fLogger.info(this.toString() + "Release unused connections.");
			releaseLocalCandidatesConnection();
		}
		else if (fLogger.isLoggable(Level.FINE))
			fLogger.fine(this.toString() + "Unused Connections already released.");
	}

	private void releaseLocalCandidatesConnection() {
		for (LocalCandidate candidate:getAllCandidates())
		{
			ValidPair selectedPair = _selectedPairs.get(candidate.getComponentId());
			// Compared by identity. Every local candidate of a component without a selected pair
			// is released; for other components, all are released except the selected pair's local
			// candidate.
			if (selectedPair==null || 
					(selectedPair!=null && selectedPair.getLocalCandidate() != candidate))
			{
				if (fLogger.isLoggable(Level.FINE))
					fLogger.fine(this.toString() + "Try to Release " + candidate);
				// close the Server connection of this local candidate
				ConnectionsEngine.getInstance().releaseServerConnection(candidate.getServerConnection().getServerAddress());
			}
			else
			{
				if (fLogger.isLoggable(Level.FINE))
					fLogger.fine("This candidate is selected to use. Will not be released now: " + candidate);
			}
		}
		// Set even when some candidates were kept, since those are released in close().
		_unnecessaryConnectionClosed = true;
		
	}

	/**
	 * @return The default candidate list
	 */
	public Map<Integer, ? extends ICandidate> getDefaultCandidateList()
	{
		return _defaultCandidates;
	}

	/**
	 * This method sends data using the active pairs
	 * @param componentId The component ID
	 * @param data The actual data
	 */
	public void sendData(int componentId, ByteBuffer data)
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine( this.toString() + " compId = " + componentId + " Data = " + data );

		// Read without the lock; the concurrent map gives a consistent view while addPairToUse
		// writes to it.
		ValidPair p = _selectedPairs.get(componentId);
		// Until a pair is selected for the component, data is dropped and only logged.
		if (p!=null){
			p.sendData(data);
		}
		else
		{
			if (fLogger.isLoggable(Level.SEVERE))
				fLogger.severe(this.toString() + " ERROR !!! Failed to find active pair for this component");
		}
	}
	
	public void dataReceived(int componentId, ByteBuffer data)
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine( this.toString() + "Received for component ID = " + componentId);
		_lstr.dataReceived(this, componentId, data);
	}
	
	/**
	 * Replaces the default candidate for this component ID
	 * @param newCandidate The new Default
	 */
	public void replaceDefault(LocalCandidate newCandidate)
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine(  this.toString() + "New default = " + newCandidate );

		_defaultCandidates.put(newCandidate.getComponentId(), newCandidate);
		// Before the check list completes, the listener is not told; it sees the defaults in
		// mediaSessionReadyToUse instead.
		if (_iceEngine.getState() == CheckListState.Completed)
			_lstr.selectedLocaCandidatesChanged(this, _defaultCandidates);
	}

	/**
	 * This method is used for debugging
	 */
	public void printDefaultCandidates()
	{
		if (fLogger.isLoggable(Level.FINE))
		{
			for (Candidate lc:_defaultCandidates.values())
				fLogger.fine( this.toString() + "DefaultCandidate = " + lc);
		}
	}

	/**
	 * This method prints the selected pairs that are used for data exchange (for debugging purposes)
	 */
	public void printSelectedPairs()
	{
		if (fLogger.isLoggable(Level.INFO))
		{
			StringBuffer buff = new StringBuffer();
			buff.append("\nSelected Pairs for Data exchange for MediaSession ");
			buff.append(this.toString());
			buff.append("\n");
			buff.append(TraceFormatter.padSpace("Comp", 6));
			buff.append(TraceFormatter.padSpace("Local Address", 50));
			buff.append(TraceFormatter.padSpace("Remote Address", 50));
			
			
			for (Integer componentId:_selectedPairs.keySet())
			{
				ValidPair vPair = _selectedPairs.get(componentId);
				buff.append("\n");
				buff.append(TraceFormatter.padSpace(String.valueOf(componentId), 6));
				buff.append(TraceFormatter.padSpace(vPair.getIceConnection().getLocalAddress().toString(), 50));
				buff.append(TraceFormatter.padSpace(vPair.getIceConnection().getRemoteAddress().toString(), 50));
			}
			fLogger.info(buff.toString());
		}
	}

	/**
	 * @returns The TURN server address if configured, null otherwise
	 */
	public InetSocketAddress getTurnServerAddr() {
		return _turnServerAddr;
	}

	/**
	 * @return Returns the remoteSupportsIce.
	 */
	public boolean isRemoteSupportsIce() {
		return _remoteSupportsIce;
	}

	/**
	 * @return Returns the _isControlling.
	 */
	public boolean isControlling() {
		return _isControlling;
	}
	
	/**
	 * @param a new value for isControlling
	 */
	public void setIsControlling(boolean isControlling) {
		_isControlling = isControlling;
	}
	
	/**
	 * 
	 * @return component number
	 */
	public int getNumberOfComponents() {
		return _componentIds.length;
	}

	/**
	 * 
	 * @return The number of components We agreed on
	 */
	public int getAgreedComponentsNum() {
		return _agreedComponentsNum;
	}

	/**
	 * This method prints all the remote candidates
	 */
	public void printRemoteCandidates()
	{
		if (fLogger.isLoggable(Level.INFO))
		{
			StringBuffer buff = new StringBuffer();
			buff.append("\nRemote Candidates for MediaSession ");
			buff.append(this.toString());
			buff.append("\n");
			buff.append(TraceFormatter.padSpace("Type", 10));
			buff.append(TraceFormatter.padSpace("Component", 15));
			buff.append(TraceFormatter.padSpace("Address", 50));

			// FINE adds the foundation, priority and related address columns. Rows without a
			// related address leave that column out.
			if (fLogger.isLoggable(Level.FINE))
			{
				buff.append(TraceFormatter.padSpace("Foundation", 15));
				buff.append(TraceFormatter.padSpace("Priority", 15));
				buff.append(TraceFormatter.padSpace("Related Address", 50));
			}
		
			for (ICandidate remoteCandidate : _remoteCandidates)
			{
				buff.append("\n");
				buff.append(TraceFormatter.padSpace(remoteCandidate.getCandidateType().toString(), 10));
				buff.append(TraceFormatter.padSpace(String.valueOf(remoteCandidate.getComponentId()), 15));
				buff.append(TraceFormatter.padSpace(remoteCandidate.getAddress().toString(), 50));

				if (fLogger.isLoggable(Level.FINE))
				{
					buff.append(TraceFormatter.padSpace(String.valueOf(remoteCandidate.getFoundation()), 15));
					buff.append(TraceFormatter.padSpace(String.valueOf(remoteCandidate.getPriority()), 15));
					if (remoteCandidate.getRelatedAddress()!=null)
						buff.append(TraceFormatter.padSpace(remoteCandidate.getRelatedAddress().toString(), 50));
				}

			}

			fLogger.info(buff.toString());
		}
	}
	
	/**
	 * This method prints all the local candidates
	 */
	public void printLocalCandidates()
	{
		if (fLogger.isLoggable(Level.INFO))
		{
			StringBuffer buff = new StringBuffer(2000);
			buff.append("\nLocal Candidates for MediaSession ");
			buff.append(this.toString());
			buff.append("\n");
			buff.append(TraceFormatter.padSpace("Type", 10));
			buff.append(TraceFormatter.padSpace("Component", 15));
			buff.append(TraceFormatter.padSpace("Address", 50));

			if (fLogger.isLoggable(Level.FINE))
			{
				buff.append(TraceFormatter.padSpace("Foundation", 15));
				buff.append(TraceFormatter.padSpace("Priority", 15));
				buff.append(TraceFormatter.padSpace("Related Address", 50));
			}
		
			// The adapter name ends each row without padding, so at FINE a missing related address
			// is filled with blanks to keep the columns aligned.
			buff.append("Adapter");
			for (LocalCandidate localCandidate : getLocalCandidateList())
			{
				buff.append("\n");
				buff.append(TraceFormatter.padSpace(localCandidate.getCandidateType().toString(), 10));
				buff.append(TraceFormatter.padSpace(String.valueOf(localCandidate.getComponentId()), 15));
				buff.append(TraceFormatter.padSpace(localCandidate.getAddress().toString(), 50));

				if (fLogger.isLoggable(Level.FINE))
				{
					buff.append(TraceFormatter.padSpace(String.valueOf(localCandidate.getFoundation()), 15));
					buff.append(TraceFormatter.padSpace(String.valueOf(localCandidate.getPriority()), 15));
					if (localCandidate.getRelatedAddress()!=null)
						buff.append(TraceFormatter.padSpace(localCandidate.getRelatedAddress().toString(), 50));
					else
						buff.append(TraceFormatter.padSpace("", 50));
				}
				buff.append(localCandidate.getAdapterName());
			}

			fLogger.info(buff.toString());
		}
	}
	
	/**
	 * @return Returns the candidatesCreator.
	 */
	public CandidatesCreator getCandidatesCreator() {
		return _candidatesCreator;
	}
	
	/**
	 * @return Returns the iceEngine.
	 */
	public ConnectivityCheckEngine getIceEngine() {
		return _iceEngine;
	}
	
	public String toString()
	{
		// Built once and cached. It needs _iceSession to be set, which both constructors do before
		// their first log line.
		if (_myId==null)
		{
			_myId = _iceSession.toString() + "_" + this.hashCode() + " ";
		}
		return _myId;
	}
	
	/**
	 * Returns the IceSessionImpl this MediaSession belongs to 
	 * @return the IceSessionImpl this MediaSession belongs to
	 */
	public IceSessionImpl getIceSession()
	{
		return _iceSession;
	}
	
	/**
	 * This method is called when this side completed the negotiation phase.
	 * All the waiting connections that belong to this foundation can start their processing
	 * @param foundation
	 */
	public void unfreezeFoundation(long foundation)
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine( this.toString() + " unfreezeFoundation");
		// Frozen pairs of this foundation move to waiting only while checks run; in any other
		// state the call is ignored.
		if (_iceEngine.getState() == CheckListState.Running)
			_iceEngine.unfreezeFoundation(foundation, Pair.PairState.waiting);
		else if (fLogger.isLoggable(Level.FINE))
			fLogger.fine( this.toString() + "Escape -  This mediaSession is = " + _iceEngine.getState());
	}

	/**
	 * This method is called to release the Foundation in other MediaSession that belongs to the same iceSession
	 * @param foundation
	 */
	public void unfreezeFoundationInOtherMediaSessions(long foundation)
	{
		_iceSession.unfreezeFoundation(this, foundation);
	}
	
	/**
	 * @return the _isFirstMediaSession
	 */
	public boolean isFirstMediaSession() {
		return _isFirstMediaSession;
	}

	/**
	 * @param componentId
	 * @return the DatagramSocket that belongs to this componentId
	 */
	public DatagramSocket getDatagramSocket(int componentId) throws SocketException
	{
		// Call only after a pair is selected for componentId; otherwise pair is null and the next
		// line throws NullPointerException.
		ValidPair pair = _selectedPairs.get(componentId);
		IceConnection connection = pair.getIceConnection();
		return connection.getDatagramSocket();
	}
	
	public List<WaitingConnectivityCheck> getWaitingConnections()
	{
		return _iceSession.getWaitingConnections(this);
	}
	
	/**
	 * This method closes all connections, threads in this media session. 
	 */
	public synchronized void close()
	{
		if (fLogger.isLoggable(Level.FINE))
			fLogger.fine( this.toString() + "Closing mediaSession = " + this.toString());
		
		// The engine is closed first. Then the pending release task is cancelled so it cannot run
		// after close. Unused connections are released next, and the selected ones last.
		_iceEngine.close();
		if (_releaseTimer != null) {
			_releaseTimer.cancel();
		}
		if (!_unnecessaryConnectionClosed)
		{
			if (fLogger.isLoggable(Level.FINE))
				fLogger.fine( this.toString() + "First, close all localCandidates connections = " + this.toString());
			releaseLocalCandidatesConnection();
		}
		// Selected pairs keep their server connections until this point.
		for (Integer componentId:_selectedPairs.keySet())
		{
			 ValidPair pair = _selectedPairs.get(componentId);
			 pair.getIceConnection().close();
			 // close the connection to server
			 ConnectionsEngine.getInstance().releaseServerConnection(pair.getLocalCandidate().getServerConnection().getServerAddress());
		 }
	}

	/**
	 * @return list of local interfaces
	 */
	public InterfacesHolder getNetworkInterfaces() {
		return _interfaces;
	}
}
