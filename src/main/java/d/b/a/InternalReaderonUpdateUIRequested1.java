/*
 * Reorders chars by the mask bit at each char's index: up to four chars whose bit equals bitIndex
 * fill slots 0-3, the rest fill slots 4 onward, and overflow backfills the front.
 */
package d.b.a;

public class InternalReaderonUpdateUIRequested1 {
  public int maskValue; public int charIndex;

  public static char[] permuteChars(long mask, char[] array, int bitIndex) {
    char[] permutedArray = new char[array.length];
    int presentIndex = 0;
    int blackIndex = 4;

    int loopIter = 0;

    while (loopIter < array.length) {
      if (((mask >>> loopIter) & 1) == bitIndex && presentIndex < 4) {
        permutedArray[presentIndex] = array[loopIter];
        presentIndex++;
      } else if (blackIndex < permutedArray.length) {
        permutedArray[blackIndex] = array[loopIter];
        blackIndex++;
      } else {
        permutedArray[presentIndex] = array[loopIter];
        presentIndex++;
      }
      loopIter++;
    }
    return permutedArray;
  }
}
