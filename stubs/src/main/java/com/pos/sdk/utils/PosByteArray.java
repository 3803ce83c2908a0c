// Stand-in of the Kozen POS SDK's PosByteArray (an out-parameter byte buffer) for the build and tests.
package com.pos.sdk.utils;

public class PosByteArray {
    public byte[] buffer;
}
