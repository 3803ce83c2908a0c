/*
 * Static helpers that mirror the block cipher: an in-place int array reversal like the one in
 * BlockCipher, and its round function.
 */
package io.weldaria.softpos.reader.obf.a;

public class RoundFunction {

    public int resultA;

    public int resultB;

    public int resultC;

    // Static utility methods.
    public static void reverseInts(int[] values) {
        for (int i2 = 0; i2 < values.length / 2; i2++) {
            int temp = values[i2];
            values[i2] = values[(values.length - i2) - 1];
            values[(values.length - i2) - 1] = temp;
        }
    }

    /**
     * Computes ((T0[a] + T1[b]) ^ T2[c]) + T3[d] over the bytes of value from high to low, using
     * KeySchedule.shared, without cryptBlock's XOR with the right half.
     */
    public static int roundValue(int value) {
        KeySchedule keySchedule = KeySchedule.shared;
        return (((keySchedule.tables[0][(value >>> 24) & 255] + keySchedule.tables[1][(value >>> 16) & 255]) ^ keySchedule.tables[2][(value >>> 8) & 255]) + keySchedule.tables[3][value & 255]);
    }

}
