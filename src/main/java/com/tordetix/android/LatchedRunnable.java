/*
 * Runs the wrapped runnable and counts the latch down in a finally block, so a thread waiting on
 * the latch is released even when the runnable throws.
 */
package com.tordetix.android;

class LatchedRunnable implements Runnable {
	final PipActivity activity;
	final Runnable runnable;
	final java.util.concurrent.CountDownLatch latch;

	LatchedRunnable(final PipActivity activity, final Runnable runnable, final java.util.concurrent.CountDownLatch latch) {
		this.activity = activity;
		this.runnable = runnable;
		this.latch = latch;
	}

	@Override
	public void run() {
		try {
			runnable.run();
		} finally {
			latch.countDown();
		}
	}
}
