package d.b.a;

/** State holder of a hidden-string decoder: fields only; the decoding itself is not part of the SDK source. */
public class InternalReaderinitReader1 {
    public int index;
    public int length;

    public static native void advance(Object first, Object second);

    public static native void advancePair(Object first, Object second);
}
