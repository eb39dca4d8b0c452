/*
 * Produces retry delays in milliseconds: 1000 on the first call, then a random value in [base,
 * 2*base), with base starting at 30000 and doubling each call. Once base reaches 1800000, every
 * call returns 1800000 until reset.
 */
package jp.co.obbetec.konnect;

import java.util.Random;

class ExponentialBackoff {
	private static final int INITIAL_BASE = 30000;
	private static final int MIN_DELAY = 1000;
	private static final int MAX_DELAY = 1800000;
	
	private Random random = new Random(System.currentTimeMillis());
	private int base;
	private boolean maxReached;

	public ExponentialBackoff() {
		reset();
	}

	public synchronized void reset() {
		base = -1;
		maxReached = false;
	}

	public synchronized int nextDelay() {
		int delay;
		if(maxReached) {
			delay = MAX_DELAY;
		}else{
			if(base == -1) {
				delay = MIN_DELAY;
				base = INITIAL_BASE;
			}else{
				delay = (int)(base + base * random.nextDouble());
				base *= 2;
			}
			
			if(base >= MAX_DELAY)
				maxReached = true;
		}
		return delay;
	}
}
