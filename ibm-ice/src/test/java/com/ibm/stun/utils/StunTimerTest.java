/*
 * Checks that an exception thrown by one task of the shared StunTimer does not stop it from
 * running a later task. The latch waits up to five seconds for the second task to fire.
 */
package com.ibm.stun.utils;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StunTimerTest {

	@Test
	public void aTaskThatFailsLeavesTheTimerToTheOthers() throws Exception {
		final CountDownLatch fired = new CountDownLatch(1);
		StunTimer.instance().schedule(new StunTimerTask() {
			public void timer() {
				throw new IllegalStateException("a task that fails");
			}
		}, 0);
		StunTimer.instance().schedule(new StunTimerTask() {
			public void timer() {
				fired.countDown();
			}
		}, 10);
		assertTrue(fired.await(5, TimeUnit.SECONDS));
	}
}
