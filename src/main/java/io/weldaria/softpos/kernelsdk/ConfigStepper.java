package io.weldaria.softpos.kernelsdk;

/** Native step of a hidden-string decoder; the decoding itself is not part of the SDK source. */
public class ConfigStepper {
    public static native void advance(Object first, Object second);
}
