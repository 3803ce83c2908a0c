package text.cipher.state;

import d.b.a.InternalReaderonUpdateUIRequested1;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class StreamCipherState {
    public int index;
    public int position;

    /** The same key-driven reordering as {@link InternalReaderonUpdateUIRequested1#permuteChars}. */
    public static char[] prepareBuffer(long key, char[] chars, int bit) {
        return InternalReaderonUpdateUIRequested1.permuteChars(key, chars, bit);
    }
}
