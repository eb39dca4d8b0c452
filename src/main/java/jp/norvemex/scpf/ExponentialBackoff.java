package jp.norvemex.scpf;

import java.util.Random;

/**
 * An instance of this class generates an exponential growing delay sequence for
 * retry purposes. This class is thread-safe.
 */
public class ExponentialBackoff {
    /** Minimum delay in milisec */
    private static final int MIN = 1 * 1000; // One second

    /** Maximum delay in milisec */
    private static final int MAX = 30 * 60 * 1000; // Thirty minutes

    /**
     * Base delay in milisec. Actual delay is a <b>random number</b> between
     * baseDelay and 2*baseDelay.
     */
    private static final int BASE_DELAY = 30 * 1000; // 30 secs

    /** Random number generator */
    private Random random = new Random(System.currentTimeMillis());

    /** Current base delay. */
    private int baseDelay;

    /** Max delay. Once it reaches, subsequent delays are MAX */
    private boolean maxReached;

    public ExponentialBackoff() {
        reset();
    }

    /**
     * <p>
     * Resets the sequence. The sequence begins again with a very short delay.
     * </p>
     * 
     */
    public synchronized void reset() {
        // -1 marks a fresh sequence, whose first delay is MIN.
        baseDelay = -1;
        maxReached = false;
    }

    /**
     * <p>
     * Generates the next number in the delay sequence. Delays are generated
     * with exponentially growing sequence. (see implementation for details)
     * </p>
     * 
     * @return the next delay in milisecond.
     */
    public synchronized int nextDelay() {
        int delay;

        if (maxReached) {
            delay = MAX;
        } else {
            // Baseline delay. It is a uniformly-distributed random number
            // between baseDelay and 2*baseDelay.
            if (baseDelay == -1) {
                delay = MIN;
                baseDelay = BASE_DELAY;
            } else {
                // Uniform in [baseDelay, 2*baseDelay); the base doubles after each use.
                delay = (int) (baseDelay + baseDelay * random.nextDouble());
                baseDelay *= 2;
            }

            // The base stops doubling once it reaches MAX, so it never overflows.
            if (baseDelay >= MAX) {
                maxReached = true;
            }
        }

        return delay;
    }

}
