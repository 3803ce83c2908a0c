package io.weldaria.softpos.kernelsdk;

/** State holder and native steps of a hidden-string decoder; the decoding itself is not part of the SDK source. */
public class CharCipher {
    public int index;
    public char result;

    public static native char combine(int value, int key);

    public static native char mix(char value, int key);

    public static native char mixChar(char value, int key);

    public static native char mixChar(int value, char key);

    public static native char transform(char value, int key);
}
