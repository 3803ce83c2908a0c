package io.weldaria.spin.msg;

/** Kind of a serialized kernel message (first byte of the wire format). */
public enum SPINEMVMessageType {
    SP_MSG_TYPE_UI_SIGNAL((byte) 0x01),
    SP_MSG_TYPE_OUTCOME_SET((byte) 0x02),
    SP_MSG_TYPE_UI_ACTION((byte) 0x03);

    public final byte id;

    SPINEMVMessageType(byte id) {
        this.id = id;
    }

    /** The constant with this wire code, or null for a code the SDK does not name. */
    public static SPINEMVMessageType valueOf(byte id) {
        for (SPINEMVMessageType value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
