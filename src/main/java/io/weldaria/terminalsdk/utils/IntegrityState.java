package io.weldaria.terminalsdk.utils;

/**
 * State mutated from runtime detection results.
 */
public final class IntegrityState {

    private IntegrityState() {
    }

    /**
     * A set of multipliers used during runtime state mutation.
     */
    private static final int[] MUL = {
    };

    private static volatile int state;

    private static volatile boolean tampered;

    /**
     * Initializes the state with a seed value and clears the flag.
     *
     * @param seed the base seed value
     */
    static void setState(int seed) {
        state = seed;
        tampered = false;
    }

    /**
     * Mutates the internal state based on a specific index and an integrity check result.
     *
     * @param index    the index corresponding to a specific integrity check
     * @param checkVal the value returned by the check
     */
    static void mixState(int index, int checkVal) {
        if (index >= 0 && index < MUL.length) {
            state ^= (MUL[index] * checkVal);
        }
    }

    /**
     * Sets the flag.
     */
    static void flagTamper() {
        tampered = true;
    }

    /**
     * Returns the current internal state value.
     *
     * @return the state int
     */
    static int getState() {
        return state;
    }

    /**
     * Returns whether the flag is set.
     *
     * @return true if flagged
     */
    static boolean isFlagged() {
        return tampered;
    }
}
