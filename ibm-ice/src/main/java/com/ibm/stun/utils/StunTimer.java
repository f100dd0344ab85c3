package com.ibm.stun.utils;

import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Stun Timer handles various Stun and Turn related timers.
 */
public class StunTimer extends Thread 
{
    private static final String CLASS_NAME = StunTimer.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * The single instance starts its thread during class initialization. Because it is a daemon,
     * the timer does not keep the JVM running.
     */
    private static final StunTimer s_instance = new StunTimer();
    
    /**
     * Holds pending timers
     */
    private TreeSet<StunTimerTask> _timers = new TreeSet<StunTimerTask>();
      
    public static StunTimer instance()
    {
        return s_instance;
    }
    
    private StunTimer()
    {
        super("StunTimer");
        setDaemon(true);
        start();
    }

    /**
     * Schedule a StunTimerTask to run in "delay" milliseconds.
     * <p>
     * If the StunTimerTask is currently scheduled it will be rescheduled.
     *
     * @param timerTask The timer task to run
     * @param delay The delay in milliseconds.
     */
    public void schedule(StunTimerTask timerTask, long delay)
    {        
    	if (logger.isLoggable(Level.FINER)) {
            logger.finer("Add timerTask " + timerTask.hashCode() + ":" + timerTask + " delay = " + delay);
        }

        synchronized (_timers)
        {
        	// Records that the task being moved was the head. The timer thread may be waiting on
        	// its time, so it must be woken even if the task now sorts later.
        	boolean removedFirst = false;
            if (timerTask.isScheduled())
            {
            	// the timer thread takes an expiring task out of the set before it runs
            	if (!_timers.isEmpty() && _timers.first() == timerTask)
            	{
            		removedFirst = true;
            	}
                // Remove currently scheduled StunTimerTask.
                _timers.remove(timerTask);
            }

            // Schedules are absolute wall-clock milliseconds. A zero or negative delay puts the
            // task in the past, so it fires on the thread's next pass.
            long now = System.currentTimeMillis();
            long schedule = now + delay;
            
            timerTask.setSchedule(schedule);

            boolean added = _timers.add(timerTask);

            // Tasks are ordered by schedule time, so the set rejects a task
            // whose time is already taken; move it forward until it fits.
            while (!added)
            {
                // For example, if 1000 and 1001 are both taken, a task asking for 1000 ends up at
                // 1002.
                timerTask.setSchedule(++schedule);
                added = _timers.add(timerTask);
            }
            
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Added timerTask " + timerTask.hashCode() + " schedule = " + schedule);
            }

            // The thread is woken only when the head changed. Otherwise its current timed wait
            // already ends early enough.
            if (_timers.first() == timerTask || removedFirst)
            {
                _timers.notify();
            }
        }
    }

    /**
     * Cancel a previously scheduled StunTimerTask.
     *
     * @param timerTask The timer task to cancel
     */
    protected void cancel(StunTimerTask timerTask)
    {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cancel timerTask " + timerTask.hashCode());
        }
        
        // A task that reports itself canceled returns at once without touching the set.
        if (timerTask.isCanceled())
        {
            return;
        }
        synchronized (_timers)
        {
            if (_timers.size() > 0)
            {
                // The head is read before the removal. If the removed task was the head, the
                // thread's wait is for the wrong time and must be recomputed.
                StunTimerTask first = _timers.first();
                _timers.remove(timerTask);
                if (first == timerTask)
                {
                    // We need to schedule a new first task.
                    // Wake up thread.
                    _timers.notify();
                }
            }
        }
        
    }

    /**
     * Runs the scheduled timers, and sleeps until they're needed.
     */
    public void run()
    {   
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "StunTimer started");
        }

        try
        {
            while (true)
            {
                StunTimerTask timerTask = null;
                long diff = 0;
                synchronized (_timers)
                {
                    // An empty set is waited on in a loop, and a wake-up that still finds it empty
                    // waits again.
                    if (_timers.size() == 0)
                    {
                        while (true)
                        {
                            _timers.wait();
                            if (_timers.size() == 0)
                            {
                            	if (logger.isLoggable(Level.SEVERE)) {
                                    logger.log(Level.SEVERE, "StunTimer awakened for no reason");
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                    // There is at least one task at this point.
                    timerTask = _timers.first();
                    long now = System.currentTimeMillis();
                    long executionTime = timerTask.getSchedule();
                    
                    diff = executionTime - now; 
                    // After a timed wait the loop starts over and rereads the head, because
                    // schedule or cancel may have changed it meanwhile. A canceled head that is
                    // not yet due is removed here, and diff stays positive, so it is never run.
                    if (diff > 0 && !timerTask.isCanceled())
                    {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest("Found timerTask diff>0 && !canceled " 
                                +timerTask.hashCode()+ " schedule = " + executionTime + " Diff = " + diff);
                        }
                    	
                        _timers.wait(diff);
                    }
                    else
                    {
                    	if (logger.isLoggable(Level.FINEST)) {
                            logger.finest("Found timerTask diff=0 || canceled "
                                +timerTask.hashCode()+ " canceled = " + timerTask.isCanceled() + " Diff = " + diff);
                        }
                        // The task leaves the set under the lock. It runs below without the lock,
                        // so it can reschedule itself, and other threads can schedule without
                        // waiting for it.
                        _timers.remove(timerTask);
                    }
                }

                // diff <= 0 only when this pass removed a due task.
                if (diff <= 0)
                {

                	if (logger.isLoggable(Level.FINER)) {
                        logger.finer("timerTask expired " + timerTask.hashCode());
                    }
                    try
                    {
                        timerTask.timerExpired();
                    }
                    catch (RuntimeException e)
                    {
                        // a failing task must not end the timer of all the others
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.log(Level.SEVERE, "timerTask failed " + timerTask.hashCode(), e);
                        }
                    }
                }
            }
        }
        catch (java.lang.InterruptedException e)
        {
        	// Someone is asking us to die???
        	if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "StunTimer thread interrupted", e);
            }
        }
        // Reached only through an interrupt. After that, no pending task will fire.
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "StunTimer terminated");  
        }
        
    }
}
