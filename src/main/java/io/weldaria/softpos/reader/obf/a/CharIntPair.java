/*
 * Plain mutable holder of one public char and one int.
 */
package io.weldaria.softpos.reader.obf.a;

public class CharIntPair {

    public char linkType;

    public int linkTimeout;

}
