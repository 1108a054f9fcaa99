package com.jalvibex.library;

/**
 * Yields a delay sequence. With start 100 and factor 2, accelerating mode gives 0, 100, 200 and
 * non-accelerating mode gives 100, 200, 400. Accelerating mode rounds, while the other mode
 * truncates.
 */
public class BackoffPolicy
{
    private long start;
    private int stepCount;
    private boolean accelerating;
    private float factor;

    private long current;
    private int stepIndex;

    public BackoffPolicy(long start, int stepCount, float factor, boolean accelerating) {
        this.start = start;
        this.stepCount = stepCount;
        this.factor = factor;
        this.accelerating = accelerating;

        reset();
    }

    private long computeNext() {
        long next;
        switch (stepIndex) {
            case 0:
                next = 0;
                break;
            case 1:
                next = start;
                break;
            default:
                next = Math.round(current * factor);
                break;
        }

        return next;
    }

    public boolean isFinished() {
        // The policy is finished after stepCount - 1 calls. With stepCount 4, three values are
        // produced, and later calls repeat the last one until reset().
        return stepIndex >= stepCount - 1;
    }

    public long next() {
        if (isFinished()) {
            return current;
        }

        // Yields 0, then the start value, then multiplies by the factor on each further step
        if (accelerating) {
             current = computeNext();
        } else {
            // Yields the start value first, then multiplies by the factor on each further step
            float multiplier = (stepIndex == 0) ? 1.0f : factor;
            current = (long) (current * multiplier);
        }

        stepIndex++;
        return current;
    }

    public void reset() {
        stepIndex = 0;
        current = start;
    }
}
