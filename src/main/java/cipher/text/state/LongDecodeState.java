package cipher.text.state;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class LongDecodeState {
    public int key;
    public int index;
}
