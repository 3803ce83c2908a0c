/*
 * Plain mutable holder of two public int fields.
 */
package io.weldaria.softpos.reader.obf.a;

public class IntPair {

    public int jwtFlags;

    public int jwtTtl;

}
