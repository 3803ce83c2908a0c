package cipher.state.model;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class EndTransactionOnce {
    public int index;
    public char value;
}
