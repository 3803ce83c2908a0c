package decoder.shared.state;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class NfcCommunicationRunner {
    public int cursor;
    public char current;
    public char previous;
    public int index;
}
