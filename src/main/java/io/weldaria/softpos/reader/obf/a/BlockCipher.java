/*
 * Runs a Feistel network over one 64-bit block held as two int halves. The first rounds key words
 * are XORed in round by round, the last two whiten the output, and the four tables, each indexed
 * by one byte, form the round function. When isReversed is false, the key words are reversed
 * before the rounds and restored afterwards, so they are used last to first and the caller's array
 * ends unchanged.
 */
package io.weldaria.softpos.reader.obf.a;

public class BlockCipher {

    // Applies the Blowfish-like network to the two words.
    public static void cryptBlock(int leftWord, int rightWord, boolean isReversed, int rounds, int[] words, int[][] tables, int[] out) {
        if (!isReversed) {
            reverseWords(words);
        }

        int left = leftWord;
        int right = rightWord;
        for (int i4 = 0; i4 < rounds; i4++) {
            int mixed = left ^ words[i4];
            int feisal = (((tables[0][(mixed >>> 24) & 255] + tables[1][(mixed >>> 16) & 255]) ^ tables[2][(mixed >>> 8) & 255]) + tables[3][mixed & 255]) ^ right;
            right = mixed;
            left = feisal;
        }

        int temp0 = words[words.length - 2] ^ left;
        int temp1 = words[words.length - 1] ^ right;

        if (!isReversed) {
            reverseWords(words);
        }

        // The halves leave swapped.
        out[0] = temp1;
        out[1] = temp0;
    }

    private static void reverseWords(int[] words) {
        for (int i = 0; i < (words.length / 2); i++) {
            int temp = words[i];
            words[i] = words[(words.length - i) - 1];
            words[(words.length - i) - 1] = temp;
        }
    }

}
