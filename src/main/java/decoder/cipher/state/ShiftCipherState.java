package decoder.cipher.state;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class ShiftCipherState {
    public int index;
    public char currentChar;
    public int rotation;
}
