package io.weldaria.spin;

/** Native steps of the hidden-string decoders; the decoding itself is not part of the SDK source. */
public class LocalizationField {
    public static native void advance(Object first, Object second);

    public static native void advanceStream(Object first, Object second);

    public static native void stepCursor(Object first, Object second);
}
