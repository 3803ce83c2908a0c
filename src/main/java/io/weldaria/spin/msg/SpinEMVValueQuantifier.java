package io.weldaria.spin.msg;

/** Qualifier of the value in a user interface request (EMV Book A). */
public enum SpinEMVValueQuantifier {
    SP_MSG_VALUE_NONE((byte) 0x00),
    SP_MSG_VALUE_AMOUNT((byte) 0x01),
    SP_MSG_VALUE_BALANCE((byte) 0x02);

    public final byte id;

    SpinEMVValueQuantifier(byte id) {
        this.id = id;
    }

    /** The constant with this wire code, or null for a code the SDK does not name. */
    public static SpinEMVValueQuantifier valueOf(byte id) {
        for (SpinEMVValueQuantifier value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
