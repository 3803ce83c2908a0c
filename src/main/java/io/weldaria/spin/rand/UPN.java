/*
 * Wraps a four-byte value that is checked once at construction and read back through getBytes.
 * Each read steps two static counters modulo 128, so both stay in 0..127, and the decode and mix
 * overloads all forward to the native v.
 */
package io.weldaria.spin.rand;

public class UPN {
    private static int accessCounter;
    private static int accessIndex;
    private byte[] bytes;

    static {
        System.loadLibrary("");
        accessCounter = 0;
        accessIndex = 1;
    }

    private UPN() {
    }


    public byte[] getBytes() {
        accessIndex = (71 + accessCounter) % 128;
        byte[] bytes = this.bytes;
        accessCounter = (27 + accessIndex) % 128;
        return bytes;
    }

    /**
     * A null array or any length other than four throws IllegalArgumentException. The array is
     * kept by reference, so later writes by the caller show through getBytes.
     */
    public UPN(byte[] bytes) {
        if (bytes == null || bytes.length != 4) {
            throw new IllegalArgumentException();
        }
        this.bytes = bytes;
    }


    public static native long v(long first, long second, long third, int option);

    // The decoders call the native step above under these names.
    public static long decode(long first, long second, long third, int option) { return v(first, second, third, option); }
    /**
     * The int second widens to long and the char option widens to int before they reach v.
     */
    public static long decode(long first, int second, long third, char option) { return v(first, second, third, option); }
    public static long mix(long first, long second, long third, int option) { return v(first, second, third, option); }
}
