/*
 * Plain mutable holder of three public int fields.
 */
package io.weldaria.softpos.reader.obf.a;

public class CheckDeviceCallback {

    public int deviceId;

    public int deviceStatus;

    public int deviceCode;

}
