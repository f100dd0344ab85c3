package com.ibm.ice.impl;

import com.ibm.ice.pairs.CheckListState;
import com.ibm.ice.pairs.ConnectivityCheckEngine;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Work Scheduler used to schedule work in each IceSession. On every tick of
 * 20msec it executes one queued allocation work or, if there is none, one
 * running checkList.
 *
 */
public class IceWorkScheduler extends TimerTask {
	// _allocationQueue, Holds the allocation work.
	private List<IceWorkTask> _allocationQueue = Collections.synchronizedList(new LinkedList<IceWorkTask>());
	// _checkListQueue, Holds all the waiting checkList tasks.
	private List<ConnectivityCheckEngine> _checkListQueue = Collections.synchronizedList(new LinkedList<ConnectivityCheckEngine>());
	// _timer, used for scheduling Ta timer.
	private Timer _timer = null;
	// _taTimer, the minimum timer to tick.
	private long _taTimer = 20;

	/**
	 * Calculate the TA timer, than start the internal timer. And begin the
	 * process of checking the work in each timer tick.
	 */
	public IceWorkScheduler() {
		calculateTATimer();
		_timer = new Timer();
		// calculateTATimer must run before this line, since the period is read here. Timer()
		// starts a non-daemon thread that runs until stopWorkScheduler.
		_timer.schedule(this, 0, _taTimer);
	}

	/**
	 * Sets the _taTimer value, which is fixed at 20msec.
	 */
	private void calculateTATimer() {
		_taTimer = 20;
	}

	/**
	 * Stops the scheduler work.
	 */
	public void stopWorkScheduler() {
		this.cancel();
		_timer.cancel();
		_timer = null;

	}

	/**
	 * Add a checkList task to the checkList queue.
	 *
	 * @param work
	 *            the checkList task
	 */
	public void addCheckList(ConnectivityCheckEngine work) {
		_checkListQueue.add(work);
	}

	/**
	 * Add an allocation work to the allocation queue.
	 *
	 * @param work
	 *            the allocation work.
	 */
	public void addAllocationWork(IceWorkTask work) {
		_allocationQueue.add(work);
	}

	/**
	 * 1.check if allocation list is not empty, executeWork.
	 * 2.check if the checkList list is not empty, executeWork. A running
	 * checkList is queued again; any other checkList is dropped.
	 */
	@Override
	public void run() {
		// Allocation work always comes first. CheckLists get a tick only when no allocation work
		// is waiting.
		if (_allocationQueue.size() > 0) {
			IceWorkTask work = _allocationQueue.remove(0);
			work.executeWork();
		} else if (_checkListQueue.size() > 0) {
			ConnectivityCheckEngine work = _checkListQueue.remove(0);
			// The checkList is queued again before it runs, so running checkLists take turns, one
			// per tick. A checkList in any other state leaves the queue for good.
			if (work.getState() == CheckListState.Running) {
				addCheckList(work);
				work.executeWork();
			}
		}
	}

}
