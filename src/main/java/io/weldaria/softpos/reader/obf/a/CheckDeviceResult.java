/*
 * Plain mutable holder of a single public int.
 */
package io.weldaria.softpos.reader.obf.a;

public class CheckDeviceResult {

    public int resultCode;

}
