package decode.buffer.cursor;

/** Step of a hidden-string decoder; the decoding itself is not part of the SDK source. */
public class IndexCursorStep {

    public static native void advance(Object first, Object second);
}
