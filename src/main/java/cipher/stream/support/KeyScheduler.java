package cipher.stream.support;

/** Native key schedule of the hidden asset decryptor; the decryption itself is not part of the SDK source. */
public class KeyScheduler {
    public static native int[] expand(int band);
}
