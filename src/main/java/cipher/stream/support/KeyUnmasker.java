package cipher.stream.support;

/** Native key step of the hidden asset decryptor; the decryption itself is not part of the SDK source. */
public class KeyUnmasker {
    public static native void unmask(byte[] key, byte salt, long mask);
}
