package cipher.stream.support;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class StringDecodeState {
    public int index;
    public int offset;
}
