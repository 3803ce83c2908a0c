package io.weldaria.spin.msg;

/** What the kernel asks the host to collect. */
public enum SpinEMVActionType {
    SP_MSG_ACTION_ENTER_ONLINE_PIN((byte) 0x01),
    SP_MSG_ACTION_ENTER_OFFLINE_PIN((byte) 0x02);

    public final byte id;

    SpinEMVActionType(byte id) {
        this.id = id;
    }

    /** The constant with this wire code, or null for a code the SDK does not name. */
    public static SpinEMVActionType valueOf(byte id) {
        for (SpinEMVActionType value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
