package decoder.support.state;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class DigraphState {
    public int index;
    public char first;
    public char second;
    public int firstRow;
    public int firstColumn;
    public int secondRow;
    public int secondColumn;
}
