/*
 * Plain mutable holder of two public chars and two ints.
 */
package io.weldaria.softpos.reader.obf.a;

public class CharIntRecord {

    public char reasonSeverity;

    public char reasonCode;

    public int reasonStart;

    public int reasonEnd;

}
