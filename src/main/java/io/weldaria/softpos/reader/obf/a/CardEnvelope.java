/*
 * Plain mutable record of two public char fields and five int fields, with no methods.
 */
package io.weldaria.softpos.reader.obf.a;

public class CardEnvelope {

    public int cardIndex;

    public char cardStatus;

    public int cardOffset;

    public char cardType;

    public int cardLength;

    public int cardTag;

    public int cardFlags;

}
