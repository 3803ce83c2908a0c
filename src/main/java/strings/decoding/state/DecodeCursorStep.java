package strings.decoding.state;

/** Step of a hidden-string decoder; the decoding itself is not part of the SDK source. */
public class DecodeCursorStep {

    public static native void advance(Object first, Object second);
}
