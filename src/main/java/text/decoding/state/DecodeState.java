package text.decoding.state;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class DecodeState {
    public int tableIndex;
    public char outChar;
    public char prevChar;
    public int loopIndex;
}
