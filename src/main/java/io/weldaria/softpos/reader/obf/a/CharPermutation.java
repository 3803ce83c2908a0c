/*
 * Reorders a char array by a bit mask. Characters whose mask bit equals value fill the first four
 * slots in order, and the rest fill from slot 4 onward. When either group's slots run out, its
 * characters spill into the other group's free slots.
 */
package io.weldaria.softpos.reader.obf.a;

public class CharPermutation {

    public int permuteMode;

    public int permutedCount;

    // Static utility methods.
    public static char[] permuteChars(long mask, char[] input, int value) {
        char[] output = new char[input.length];
        int i = 0;
        int j = 4;
        for (int i2 = 0; i2 < input.length; i2++) {
            int bit = (int) ((mask >>> i2) & 1);
            // Example: mask 0b0101, value 1 and "abcdef" give "acefbd", because e and f spill to
            // the front once the tail is full.
            if (bit == value && i < 4) {
                output[i] = input[i2];
            } else if (j < output.length) {
                output[j] = input[i2];
                j++;
                continue;
            } else {
                output[i] = input[i2];
            }
            i++;
        }
        return output;
    }

}
