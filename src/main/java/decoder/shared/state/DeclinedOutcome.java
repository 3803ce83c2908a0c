package decoder.shared.state;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class DeclinedOutcome {
    public int index;
    public char current;
    public int shift;
}
