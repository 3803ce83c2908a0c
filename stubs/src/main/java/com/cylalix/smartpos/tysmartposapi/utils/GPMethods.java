// Stand-in of the Tianyu smart-POS SDK's byte helpers for the build and tests.
package com.cylalix.smartpos.tysmartposapi.utils;

public class GPMethods {
    /** Lower-case hex of the bytes, null for null. */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The bytes read as an unsigned big-endian number. */
    public static int bytes2Int(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) value = (value << 8) | (b & 0xFF);
        return value;
    }
}
