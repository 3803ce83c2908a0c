package strings.cipher.state;

import d.b.a.InternalReaderonCardDataRetrieved1;

/** State holder of a hidden-string block cipher; its steps are those of {@link InternalReaderonCardDataRetrieved1}. */
public class BlockState {
    public int index;
    public int left;
    public int right;

    public static void permuteKeys(int[] keys) {
        InternalReaderonCardDataRetrieved1.reverseWords(keys);
    }

    public static int roundFunction(int word) {
        return InternalReaderonCardDataRetrieved1.substituteWord(word);
    }
}
