/*
 * Drives one ICE negotiation through a fixed sequence of states and converts between ICE data and
 * SDP attribute text. A caller may set timeouts in the properties, then calls createSession
 * (optionally with the peer's SDP) and waits for sessionCreated. It then reads getSDP to send its
 * own offer or answer, calls startSession with the peer's SDP, and waits for sessionReady or
 * sessionFailed. The ICE library reports back through the listener methods, and each state change
 * is made under one lock only when the current state is the expected one. Media session creation
 * and the subclass callbacks run as tasks on one static timer shared by all instances, so none of
 * them runs while the lock is held.
 */
package com.ibm.collaboration.realtime.multimedia.ice.util;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.ice.api.IceFactory;
import com.ibm.ice.api.IceSession;
import com.ibm.ice.api.IceSessionListener;
import com.ibm.ice.api.MediaSession;
import com.ibm.ice.api.MediaSessionListener;
import com.ibm.ice.api.ProtocolType;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The state only moves forward and each callback is fired only on leaving a particular state, so
 * sessionCreated, sessionReady and sessionFailed are each called at most once per instance.
 */
public abstract class MediaSessionAdapter implements IceSessionListener, MediaSessionListener
{
    private static final Logger _logger = Logger.getLogger(MediaSessionAdapter.class.getPackage().getName());
    /**
     * Timer runs every task on a single thread, so all adapters in the JVM share it and a slow
     * subclass callback delays other adapters' timeouts and callbacks.
     */
    private static final Timer _timer = new Timer();
    
    private static final String SPACE = " ";
    private static final String CR = "\n";
    
    private static final String RTO_KEY = "rto";
    private static final String RTO_DEFAULT = "100";
    
    /**
     * These prefixes are used both when writing and when reading; parseSDP matches them with
     * startsWith, so a line must begin with the prefix exactly.
     */
    private static final String USER_ATTR =  "a=ice-ufrag:";
    private static final String PASSWORD_ATTR =  "a=ice-pwd:";
    private static final String CANDIDATE_ATTR =  "a=candidate:";

    /**
     * Component ids; the no-argument and SDP-only createSession overloads request both 1 and 2.
     */
    private static final int RTP = 1;
    private static final int RTCP = 2;

    private static final int DEFAULT_COMPONENTS[] = { RTP, RTCP };

    /**
     * Keys read from _properties as milliseconds; a value must parse as a long, and an absent
     * value, zero or a negative value means no timeout.
     */
    public static final String SESSION_TIMEOUT_PROPERTY = "sessionTimeout";
    public static final String NEGOTIATION_TIMEOUT_PROPERTY = "negotiationTimeout";

    static {
        // Runs once when the class loads: an existing "rto" system property is kept and only
        // logged, otherwise it is set to 100 before this class creates any ICE session.
        if (System.getProperties().containsKey(RTO_KEY)) {
            _logger.info("ICE system property " + RTO_KEY + "="
                    + System.getProperty(RTO_KEY));
        } else {
            _logger.info("set ICE sytem property " + RTO_KEY + "=" + RTO_DEFAULT);
            System.setProperty(RTO_KEY, RTO_DEFAULT);
        }
    }
    
    /**
     * Normal path is NEW_SESSION, CREATE_SESSION, SESSION_CREATED, NEGOTIATE_SESSION,
     * SESSION_READY. SESSION_FAILED is reachable only from CREATE_SESSION or NEGOTIATE_SESSION,
     * and closeSession sets SESSION_CLOSED from any state. Nothing returns to NEW_SESSION, so an
     * instance negotiates only once.
     */
    protected enum IceState
    {
        NEW_SESSION,
        CREATE_SESSION,
        SESSION_CREATED,
        NEGOTIATE_SESSION,
        SESSION_READY,
        SESSION_FAILED,
        SESSION_CLOSED
    };
    
    protected IceSession _ice = null;
    protected MediaSession _session = null;
    protected InetSocketAddress _stun = null;
    protected Properties _properties = new Properties();
    protected IceState _state = IceState.NEW_SESSION;
    private final Object _lock = new Object(); // guards _state, whose value changes and is shared by all adapters
    /**
     * Start time of the current phase, set by createSession and startSession and used only to log
     * elapsed milliseconds.
     */
    private long _time = 0;

    public abstract void sessionCreated();
    public abstract void sessionReady();
    public abstract void sessionFailed();

    public MediaSessionAdapter(InetSocketAddress stun)
    {
        // The ICE session is created in the constructor with this adapter as its listener, so its
        // local credentials exist before any media session does.
        _ice = IceFactory.getInstance().createIceSession(this);
        _stun = stun;
    }

    public MediaSession getSession()
    {
        return _session;
    }
    
    /**
     * Needs a created session that has not been closed, because formatSDP reads both _ice and
     * _session.
     */
    public String getSDP()
    {
        return formatSDP();
    }

    public Properties getProperties()
    {
        return _properties;
    }

    public void createSession()
    {
        createSession(null);
    }

    public void createSession(String sdp)
    {
        createSession(sdp, DEFAULT_COMPONENTS, null);
    }

    public void createSession(int[] components, int[] ports)
    {
        createSession(null, components, ports);
    }

    /**
     * Only the first call on a new instance does anything; later calls only log the current state.
     * Components and ports are passed through as given, and the overloads pass null ports.
     */
    public void createSession(final String sdp, final int[] components, final int[] ports)
    {
        synchronized ( _lock )
        {
            if ( _state == IceState.NEW_SESSION )
            {
                _state = IceState.CREATE_SESSION;
                
                // For example, sessionTimeout "5000" schedules a task for 5000 ms later that fails
                // the session if iceSessionCreated has not yet moved the state out of
                // CREATE_SESSION. That task calls mediaSessionNegotiationFailed while already
                // holding _lock, which the reentrant Java monitor allows.
                long timeout = Long.parseLong(_properties.getProperty(SESSION_TIMEOUT_PROPERTY, "0"));  // no timeout is default
                if ( timeout > 0 )
                {
                    if ( _logger.isLoggable(Level.FINE) ) _logger.fine("ICE session timeout set to "+timeout+"ms");
                    
                    TimerTask task = new TimerTask() 
                    {
                        @Override
                        public void run() 
                        {
                            synchronized ( _lock )
                            {
                                // we really have to get some request if we are still waiting
                                if ( _state == IceState.CREATE_SESSION )
                                {
                                    if ( _logger.isLoggable(Level.FINE) ) _logger.fine("ICE session creation timeout");
                                    mediaSessionNegotiationFailed(null);
                                }
                            }
                        }
                    };
                 
                    _timer.schedule(task, timeout);
                }
                else
                {
                    if ( _logger.isLoggable(Level.FINE) ) _logger.fine("ICE session creation timeout not set");
                }
                
                _time = System.currentTimeMillis(); 
                // Creation runs on the timer with zero delay, so this method returns at once and
                // releases the lock. With an SDP, parseSDP first sets the remote credentials on
                // _ice and supplies the remote candidates.
                _timer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        try
                        {
                        // If closeSession ran first, _ice is null and the call throws. The catch
                        // routes that to mediaSessionNegotiationFailed, which then only logs
                        // because the state is SESSION_CLOSED.
                        if ( sdp != null )
                        {
                            _ice.createMediaSession(MediaSessionAdapter.this, components, ports, _stun, parseSDP(sdp), true, false);
                        }
                        else
                        {
                            _ice.createMediaSession(MediaSessionAdapter.this, components, ports, _stun, false);
                        }
                        }
                        catch ( Exception e )
                        {
                            // closed before this ran, or the creation failed: an exception here would end the shared timer
                            mediaSessionNegotiationFailed(null);
                        }
                    }
                }, 0); 
            }
            else
            {
                if ( _logger.isLoggable(Level.FINE) ) _logger.fine("unexpected ICE state: "+_state.name());
            }
        }
    }

    public void startSession()
    {
        startSession(null);
    }
    
    /**
     * Acts only in SESSION_CREATED, that is, after iceSessionCreated. A null SDP leaves the remote
     * candidates as they were given at creation, if any were.
     */
    public void startSession(String sdp)
    {
        synchronized ( _lock )
        {
            if ( _state == IceState.SESSION_CREATED )
            {
                _state = IceState.NEGOTIATE_SESSION;

                // parseSDP also sets the remote credentials on _ice, so both are in place before
                // startIceProcess runs.
                if ( sdp != null )
                {
                    _session.setRemoteCandidates(parseSDP(sdp), true);
                }
             
                // Same rules as the creation timeout; on expiry the failure passes the current
                // _session instead of null.
                long timeout = Long.parseLong(_properties.getProperty(NEGOTIATION_TIMEOUT_PROPERTY, "0"));  // no timeout is default
                if ( timeout > 0 )
                {
                    if ( _logger.isLoggable(Level.FINE) ) _logger.fine("ICE negotion timeout set to "+timeout+"ms");
                    
                    TimerTask task = new TimerTask() 
                    {
                        @Override
                        public void run()
                        {
                            synchronized ( _lock )
                            {
                                // we really have to get some request if we are still waiting
                                if ( _state == IceState.NEGOTIATE_SESSION )
                                {
                                    if ( _logger.isLoggable(Level.FINE) ) _logger.fine("ICE session negotiation timeout");
                                    mediaSessionNegotiationFailed(_session);
                                }
                            }
                        }
                    };
                    
                    _timer.schedule(task, timeout);
                }
                else
                {
                    if ( _logger.isLoggable(Level.FINE) ) _logger.fine("ICE session negotiation timeout not set");
                }

                _time = System.currentTimeMillis();
                // Called with the lock held, so a listener call from another thread waits until
                // this method returns.
                _ice.startIceProcess();
            }
            else
            {
                if ( _logger.isLoggable(Level.FINE) ) _logger.fine("unexpected ICE state: "+_state.name());
            }
        } 
    }
   
    public void closeSession()
    {
        synchronized ( _lock )
        {
            // The state is set first and whatever its previous value, so any later listener call
            // or timeout only logs. Callbacks already scheduled on the timer still run.
            _state = IceState.SESSION_CLOSED;
            
            // A second close finds _ice null and skips the teardown.
            if ( _ice != null )
            {
                try 
                {
                    _ice.closeIceSession(); // ignore all exceptions
                }
                catch ( Exception e )
                {
                    // don't care
                }
                
                _ice = null;
                _session = null;
                _stun = null;
                // Clearing the properties also removes both timeout settings.
                _properties.clear();
            }
        }
    }

    /**
     * ICE session listener.
     * @see com.ibm.ice.api.IceSessionListener#iceSessionCreated(java.util.List, com.ibm.ice.api.IceSession)
     * @param sessions
     *      List<MediaSession> sessions created
     * @param ice
     *      IceSession instance returning callback
     */
    public void iceSessionCreated(List<? extends MediaSession> sessions, IceSession ice)
    {
        // The elapsed time is measured before taking the lock, on the thread the ICE library calls
        // back on.
        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("ICE session created in "+(System.currentTimeMillis()-_time)+"ms");
        
        synchronized ( _lock )
        {
            if ( _state == IceState.CREATE_SESSION )
            {
                _state = IceState.SESSION_CREATED;

                // Only the first media session in the list is kept.
                _session = sessions.get(0); // should be one and only

                // sessionCreated runs on the timer after this method has released the lock, so a
                // subclass may call startSession from inside it.
                _timer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        sessionCreated();
                    }
                }, 0);
            }
            else
            {
                if ( _logger.isLoggable(Level.FINE) ) _logger.fine("unexpected ICE state: "+_state.name());
            }
        }
    }

    /**
     * Media session listener.
     * @see com.ibm.ice.api.MediaSessionListener#mediaSessionReadyToUse(com.ibm.ice.api.MediaSession, java.util.Map)
     * @param ms
     *      MediaSession instance
     * @param selectedCandidates
     *      Map of component id to selected local candidate
     */
    public void mediaSessionReadyToUse(MediaSession ms, Map<Integer, ? extends ICandidate> selectedCandidates)
    {
        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("ICE session ready in "+(System.currentTimeMillis()-_time)+"ms");
        
        synchronized ( _lock )
        {
            // The selected candidates are ignored. Readiness counts only during negotiation, so a
            // ready event that arrives after a timeout has failed the session is only logged.
            if ( _state == IceState.NEGOTIATE_SESSION )
            {
                _state = IceState.SESSION_READY;

                _timer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        sessionReady();
                    }
                }, 0);
            }
            else
            {
                if ( _logger.isLoggable(Level.FINE) ) _logger.fine("unexpected ICE state: "+_state.name());
            }
        }
    }

    /**
     * Media session listener.
     * @see com.ibm.ice.api.MediaSessionListener#mediaSessionNegotiationFailed(com.ibm.ice.api.MediaSession)
     * @param ms
     *      MediaSession instance
     */
    public void mediaSessionNegotiationFailed(MediaSession ms)
    {
        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("ICE session failed in "+(System.currentTimeMillis()-_time)+"ms");
        
        synchronized ( _lock )
        {
            // Failure is accepted in either waiting state, and ms is not used, so timeouts can
            // pass null or _session alike. For example, if the negotiation timeout fires first the
            // state becomes SESSION_FAILED, and a later mediaSessionReadyToUse finds that state
            // and only logs.
            if ( _state == IceState.CREATE_SESSION || _state == IceState.NEGOTIATE_SESSION )
            {
                _state = IceState.SESSION_FAILED;

                _timer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        sessionFailed();
                    }
                }, 0);
            }
            else
            {
                if ( _logger.isLoggable(Level.FINE) ) _logger.fine("unexpected ICE state: "+_state.name());
            }
        }
    }

    /**
     * Media session listener.
     * @see com.ibm.ice.api.MediaSessionListener#selectedLocaCandidatesChanged(com.ibm.ice.api.MediaSession, java.util.Map)
     * @param ms
     *      MediaSession instance
     * @param newSelectedCandidates
     *      Map of component id to new local candidate
     */
    @Override
    public void selectedLocaCandidatesChanged(MediaSession ms, Map<Integer, ? extends ICandidate> newSelectedCandidates)
    {
    }

    /**
     * Media session listener.
     * @see com.ibm.ice.api.MediaSessionListener#dataReceived(com.ibm.ice.api.MediaSession, int, java.nio.ByteBuffer)
     * @param ms
     *      MediaSession instance
     * @param componentId
     *      ICE component id
     * @param buffer
     *      byte buffer of data received
     */
    @Override
    public void dataReceived(MediaSession ms, int componentId, ByteBuffer buffer)
    {
    }

    /**
     * Create ICE SDP attributes for use in an OfferAnswer SDP offer or answer.
     * @return SDP attributes
     */
    private String formatSDP()
    {
        // Output is one ufrag line, one pwd line and one candidate line per local candidate, each
        // ending in "\n". For example: "a=candidate:1 1 UDP 100 <host address> 5000 typ host".
        StringBuffer sdp = new StringBuffer();

        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("format SDP for credentials "+_ice.getLocalUserName());
        
        // the user and password belong to the ICE session 
        sdp.append(USER_ATTR);
        sdp.append(_ice.getLocalUserName());
        sdp.append(CR);

        sdp.append(PASSWORD_ATTR);
        sdp.append(_ice.getLocalPassword());
        sdp.append(CR);

        List<? extends ICandidate> candidates = _session.getLocalCandidateList();
        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("format SDP for "+candidates.size()+" candidates");

        Iterator<? extends ICandidate> i = candidates.iterator();
        while ( i.hasNext() )
        {
            ICandidate c = i.next();
            if ( _logger.isLoggable(Level.FINE) ) _logger.fine("formating "+c);

            sdp.append(CANDIDATE_ATTR);
            sdp.append(c.getFoundation());
            sdp.append(SPACE);
            sdp.append(c.getComponentId());
            sdp.append(SPACE);
            // The protocol is written as UDP for every candidate; parseSDP reads it back with
            // ProtocolType.valueOf.
            sdp.append(ProtocolType.UDP);
            sdp.append(SPACE);
            sdp.append(c.getPriority());
            sdp.append(SPACE);
            sdp.append(c.getAddress().getAddress().getHostAddress());
            sdp.append(SPACE);
            sdp.append(c.getAddress().getPort());
            sdp.append(" typ ");
            sdp.append(c.getCandidateType());
            // raddr and rport are added only for non-host candidates that have a related address.
            // parseSDP reads only tokens 0 to 7, so these trailing tokens are ignored when
            // parsing.
            if ( c.getCandidateType() != CandidateType.host && c.getRelatedAddress() != null )
            {
                sdp.append(" raddr ");
                sdp.append(c.getRelatedAddress().getAddress().getHostAddress());
                sdp.append(" rport ");
                sdp.append(c.getRelatedAddress().getPort());
            }
            sdp.append(CR);
        }

        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("return SDP\n"+sdp);
        
        return sdp.toString();
    }

    /**
     * Parse ICE SDP attributes for use in an OfferAnswer SDP offer or answer. It sets the remote credentials and the list
     * of remote candidates to be returned. Unrecognized SDP attributes are ignored.
     * @param sdp
     * @return list of remote candidates
     */
    private List<ICandidate> parseSDP(String sdp)
    {
        List<ICandidate> candidates = new Vector<ICandidate>();

        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("parse SDP\n"+sdp);

        // Lines are split on "\n" only, the same separator formatSDP writes.
        String s[] = sdp.split(CR);

        String user = null;
        String pwd = null;

        // Each line is parsed in its own try, so a malformed line is logged and skipped while the
        // rest still parse.
        for ( int i = 0 ; i < s.length ; i++ )
        {
            try
            {
                if ( _logger.isLoggable(Level.FINE) ) _logger.fine("parse "+s[i]);

                if ( s[i].startsWith(USER_ATTR) )
                {
                    user = s[i].substring(USER_ATTR.length());
                }
                else if ( s[i].startsWith(PASSWORD_ATTR) )
                {
                    pwd = s[i].substring(PASSWORD_ATTR.length());
                }
                else if ( s[i].startsWith(CANDIDATE_ATTR) )
                {
                    // foundation, componentId, protocol, priority, address, port, typ, type
                    String tok[] = s[i].substring(CANDIDATE_ATTR.length()).split(SPACE);
                    
                    // Tokens are 0 foundation (parsed as an int), 1 component id, 2 protocol name,
                    // 3 priority (a long), 4 host, 5 port, 6 the word typ (not checked) and 7
                    // candidate type name. Fewer than eight tokens, a non-numeric number or an
                    // unknown enum name throws, and the line is skipped. The example line from
                    // formatSDP gives tok = ["1","1","UDP","100",host,"5000","typ","host"].
                    ICandidate c = IceFactory.getInstance().createRemoteCandidate(new InetSocketAddress(tok[4], Integer.parseInt(tok[5])), 
                            ProtocolType.valueOf(tok[2]), Integer.parseInt(tok[1]), Long.parseLong(tok[3]), Integer.parseInt(tok[0]), CandidateType.valueOf(tok[7]));
                    
                    if ( _logger.isLoggable(Level.FINE) ) _logger.fine("add "+c);
                    
                    candidates.add(c);
                }
                else
                {
                    if ( _logger.isLoggable(Level.FINE) ) _logger.fine("skip "+s[i]);
                }
            }
            catch ( Exception e )
            {
                // just skip any bogus SDP attributes
                _logger.severe("EXCEPTION: "+e.getLocalizedMessage());
            }
        }

        // Credentials are set only when both appear; if either repeats, its last occurrence wins.
        // An SDP without credentials still returns its candidates, and an empty SDP returns an
        // empty list.
        if ( user != null && pwd != null )
        {
            if ( _logger.isLoggable(Level.FINE) ) _logger.fine("setting credentials "+user);
            
            _ice.setRemoteCredentials(user, pwd);
        }
        else
        {
            if ( _logger.isLoggable(Level.FINE) ) _logger.fine("no credentials in SDP");
        }
        
        if ( _logger.isLoggable(Level.FINE) ) _logger.fine("return "+candidates.size()+" candidates");
        
        return candidates;
    }
}
