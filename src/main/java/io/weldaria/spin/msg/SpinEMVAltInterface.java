package io.weldaria.spin.msg;

/** Alternate interface preference of the outcome (EMV Book A). */
public enum SpinEMVAltInterface {
    SP_MSG_ALT_INTERFACE_CONTACT_CHIP((byte) 0x01),
    SP_MSG_ALT_INTERFACE_MAGSTRIPE((byte) 0x02),
    SP_MSG_ALT_INTERFACE_NOT_APPLICABLE((byte) 0x0F);

    public final byte id;

    SpinEMVAltInterface(byte id) {
        this.id = id;
    }

    /** The constant with this wire code, or null for a code the SDK does not name. */
    public static SpinEMVAltInterface valueOf(byte id) {
        for (SpinEMVAltInterface value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
