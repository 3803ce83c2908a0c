/*
 * Plain mutable holder of two public int fields.
 */
package io.weldaria.softpos.reader.obf.a;

public class ReaderServiceApi {

    public int seed;

    public int index;

}
