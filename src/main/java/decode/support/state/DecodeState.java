package decode.support.state;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class DecodeState {
    public int offset;
    public char current;
    public char previous;
    public int position;
}
