package io.weldaria.spin.msg;

/** Where a restarted transaction begins (EMV Book A outcome parameter set). */
public enum SpinEMVStart {
    SP_MSG_START_A((byte) 0x00),
    SP_MSG_START_B((byte) 0x01),
    SP_MSG_START_C((byte) 0x02),
    SP_MSG_START_D((byte) 0x03),
    SP_MSG_START_NOT_APPLICABLE((byte) 0x0F);

    public final byte id;

    SpinEMVStart(byte id) {
        this.id = id;
    }

    /** The constant with this wire code, or null for a code the SDK does not name. */
    public static SpinEMVStart valueOf(byte id) {
        for (SpinEMVStart value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
