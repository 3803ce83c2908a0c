package io.weldaria.spin.rand;

/** Native steps of the hidden-string decoders; the decoding itself is not part of the SDK source. */
public class Cipher {
    public static native long mix(long value, int index, long key, char seed);

    public static native long decode(long value, int index, long key, char seed);

    public static native long decrypt(long value, int index, long key, char seed);
}
