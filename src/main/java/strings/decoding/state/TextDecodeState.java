package strings.decoding.state;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class TextDecodeState {
    public int index;
    public char current;
    public int rotation;
}
