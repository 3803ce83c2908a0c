package io.weldaria.spin.rand;

public class UPN {
    private static int accessCounter;
    private static int accessIndex;
    private byte[] bytes;

    static {
        System.loadLibrary("");
        accessCounter = 0;
        accessIndex = 1;
    }

    private UPN() {
    }


    public byte[] getBytes() {
        accessIndex = (71 + accessCounter) % 128;
        byte[] bytes = this.bytes;
        accessCounter = (27 + accessIndex) % 128;
        return bytes;
    }

    public UPN(byte[] bytes) {
        if (bytes == null || bytes.length != 4) {
            throw new IllegalArgumentException();
        }
        this.bytes = bytes;
    }


    public static native long v(long first, long second, long third, int option);
}
