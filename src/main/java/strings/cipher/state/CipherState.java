package strings.cipher.state;

import d.b.a.InternalReaderonCardDataRetrieved1;

/** State holder of a hidden-string block cipher; its steps are those of {@link InternalReaderonCardDataRetrieved1}. */
public class CipherState {
    public int position;
    public int left;
    public int right;

    public static int mix(int word) {
        return InternalReaderonCardDataRetrieved1.substituteWord(word);
    }

    public static void reverseSchedule(int[] keys) {
        InternalReaderonCardDataRetrieved1.reverseWords(keys);
    }
}
