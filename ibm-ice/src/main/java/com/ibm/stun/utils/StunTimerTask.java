package com.ibm.stun.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A task to be run at a later time.
 * <p>
 * Implementation of this class should implement the timer method.
 *
 */
public abstract class StunTimerTask implements Comparable<StunTimerTask>
{
    private static final Logger logger = Logger.getLogger(StunTimerTask.class.getName());
    
    /**
     * -1 means not scheduled or canceled; any other value is the schedule in milliseconds.
     */
    private long _schedule;
    
    public StunTimerTask() 
    {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Timer task created. Timer=" + this.hashCode());
        }
        reset();
    }
    
    protected long getSchedule()
    {
        return _schedule;
    }
    
    /**
     * Set the schedule.
     * @param schedule schedule in milliseconds.
     */
    protected synchronized void setSchedule(long schedule)
    {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Timer task scheduled. Timer=" + this.hashCode() + " Schedule: " + schedule);
        }

        _schedule = schedule;
    }
    
    protected boolean isCanceled()
    {
        if (_schedule == -1)
        {
            return true;
        }
        return false;
    }
    
    protected boolean isScheduled()
    {
        if (_schedule != -1)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Orders tasks by schedule, earliest first, so an unscheduled task (-1) sorts before every
     * scheduled one. Comparing explicitly avoids the overflow that subtracting two longs could
     * cause.
     */
    public int compareTo(StunTimerTask other)
    {
        // Determine which is earlier.
        if (_schedule == other._schedule)
        {
            return 0;
        }
        else if (_schedule < other._schedule)
        {
            return -1;
        }
        else
        {
            return 1;
        }
    }
    
    /**
     * Mark this timer as not scheduled.
     */
    private void reset()
    {
        _schedule = -1;
    }
    
    /**
     * Cancel the timer.
     */
    public synchronized void cancel()
    {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Timer task canceled. Timer=" + this.hashCode() + " Schedule: " + this._schedule);
        }

        // A task that is already canceled or was never scheduled has nothing to remove from
        // StunTimer.
        if (isCanceled())
        {
            return;
        }

        // Removal runs before reset, so _schedule still holds its scheduled value during this
        // call.
        StunTimer.instance().cancel(this);
        reset();
        
    }

    /**
     * Timer is expired.
     *
     * Runs the timer method unless the task was canceled.
     *
     */
    protected synchronized void timerExpired()
    {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Timer task expired. Timer=" + this.hashCode() + " Schedule: " + this._schedule);
        }

        if (isCanceled())
        {
            return;
        }

        // Reset runs before timer(), so inside timer() the task already counts as unscheduled. A
        // later expiry or cancel() of the same run then returns early.
        reset();
        timer();
    }

    /**
     * Run the timer.
     */
    abstract public void timer();
}
