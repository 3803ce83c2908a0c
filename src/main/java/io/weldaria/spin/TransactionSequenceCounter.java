/*
 * Keeps a persisted counter in SharedPreferences and advances it by one on each call. increment
 * reads the stored long under a key that decrypt builds at run time, wraps it modulo 0xFFFFFFFF,
 * adds one, writes it back under a second decrypted key and returns the new value. decrypt derives
 * that text from cipherKey through KeyStreamState and per-character unmasking. The static block
 * loads the native library behind s and w and sets cipherKey before any method of the class can
 * run. The static counters are shared by every instance.
 */
package io.weldaria.spin;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.ViewConfiguration;

import cipher.support.state.KeyStreamState;

import io.weldaria.softpos.kernelsdk.nfc.devices.MelveliaDevice$enableReader$3;

/**
 * A class that retrieves and increments the stored transaction sequence for the library
 */
public class TransactionSequenceCounter {
    private static int decodeCount;
    private static int decodeParity = 1;
    private static int incrementCount;
    private static int incrementParity;
    private static long cipherKey;
    /**
     * Store supplied by the caller; increment both reads and writes it, so it must be writable.
     */
    SharedPreferences preferences;

    public TransactionSequenceCounter(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public long increment() {
        int unused = 2 % 2;
        int step = incrementCount + 53;
        incrementParity = step % 128;
        int unusedParity = step % 2;
        SharedPreferences preferences = this.preferences;
        // For any key repeat delay below 65536 ms the shift yields 0, so the read seed is 1.
        int readSeed = 1 - (ViewConfiguration.getKeyRepeatDelay() >> 16);
        Object[] readKey = new Object[1];
        decrypt("", readSeed, readKey);
        // A missing entry reads as 0 and yields 1. A stored 0xFFFFFFFE yields 0xFFFFFFFF, and a
        // stored 0xFFFFFFFF yields 0 + 1 = 1, so the counter runs from 1 to 0xFFFFFFFF and then
        // restarts at 1.
        long newValue = preferences.getLong(((String) readKey[0]).intern(), 0L) % 0xFFFFFFFFL + 1L;
        SharedPreferences.Editor editor = this.preferences.edit();
        long threadTime = SystemClock.currentThreadTimeMillis();
        // Maps thread CPU time to -1, 0 or 1. Any non-negative time gives 1, the same seed the
        // read normally uses.
        int writeSeed = threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1;
        Object[] writeKey = new Object[1];
        decrypt("", writeSeed, writeKey);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following increment already sees the new value.
        editor.putLong(((String) writeKey[0]).intern(), newValue).apply();
        int after = incrementParity + 69;
        incrementCount = after % 128;
        int afterParity = after % 2;
        return newValue;
    }

    // Decodes an obfuscated string and stores the result in out[0]
    private static void decrypt(String encoded, int seed, Object[] out) {
        Object fallback = encoded;
        int unused = 2 % 2;
        int next = decodeParity + 103;
        decodeCount = next % 128;
        if (next % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        char[] chars = (char[]) (encoded != null ? encoded.toCharArray() : fallback);
        KeyStreamState state = new KeyStreamState();
        // The first four chars of the expanded array act as a key prefix. Each later char is XORed
        // with prefix char position % 4 and unmasked with offset position - 4. The loop depends on
        // LocalizationField.advanceStream to move state.position forward.
        char[] decoded = KeyStreamState.expandKey(cipherKey ^ 0xa5e0ee6c29f53d0eL, chars, seed);
        state.position = 4;
        while (state.position < decoded.length) {
            state.offset = state.position - 4;
            decoded[state.position] = MelveliaDevice$enableReader$3.unmaskChar(decoded[state.position]
                    ^ decoded[state.position % 4], state.offset, cipherKey);
            LocalizationField.advanceStream(state, state);
        }
        // Drops the four prefix chars, so the string has decoded.length - 4 chars.
        String result = new String(decoded, 4, decoded.length - 4);
        int after = decodeCount + 39;
        decodeParity = after % 128;
        if (after % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        out[0] = result;
    }

    /**
     * Native step; its implementation is in the library loaded by the static block.
     */
    public native static void s(Object first, Object second);

    public native static char w(int n);

    // The decoders call the native step above under these names.
    public static char unmaskChar(char c) { return w(c); }
    public static char unmaskKeyChar(char c) { return w(c); }
    public static char unmask(char c) { return w(c); }
    public static char decodeTableChar(char c) { return w(c); }
    public static char shiftChar(char c) { return w(c); }
    public static char transform(char c) { return w(c); }
    public static void nextBlock(Object first, Object second) { s(first, second); }
    public static void advance(Object first, Object second) { s(first, second); }
    public static void advanceBlock(Object first, Object second) { s(first, second); }

    static {
        // Runs on first use of the class, before increment can call decrypt.
        System.loadLibrary("");
        incrementCount = 0;
        incrementParity = 1;
        cipherKey = -1596193190753555945L;
    }
}
