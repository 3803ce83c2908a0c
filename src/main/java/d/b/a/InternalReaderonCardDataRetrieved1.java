/*
 * Static helpers reverse an int array in place and substitute a 32-bit word byte by byte through
 * four lookup tables.
 */
package d.b.a;

public class InternalReaderonCardDataRetrieved1 {
  public int firstState; public int secondState; public int thirdState;

    public static void reverseWords(int[] words) {
    int tableIndex = 0;

    while (tableIndex < words.length / 2) {
      int temp = words[tableIndex];
      words[tableIndex] = words[words.length - tableIndex - 1];
      words[words.length - tableIndex - 1] = temp;

      tableIndex++;
    }
  }
  // Combines the four S-box lookups for the bytes of the word.
  public static int substituteWord(int word) {
    int[][] matrix = EmvKt.instance.sBoxes;

    // The top byte indexes table 0 and the bottom byte indexes table 3; the additions wrap modulo
    // 2^32, and the xor sits between them, so the order matters.
    int tempWord_0 = (matrix[0][(word >>> 24) & 0xff] + matrix[1][(word >>> 16) & 0xff]) ^ matrix[2][(word >>> 8) & 0xff];

    return tempWord_0 + matrix[3][word & 0xff];
  }
}
