package decoder.runtime.state;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class PairDecodeState {
    public int position;
    public char first;
    public char second;
    public int firstRow;
    public int firstColumn;
    public int secondRow;
    public int secondColumn;
}
