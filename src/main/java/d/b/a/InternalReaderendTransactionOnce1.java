package d.b.a;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class InternalReaderendTransactionOnce1 {
    public int index;
    public char mixed;
    public char result;
}
