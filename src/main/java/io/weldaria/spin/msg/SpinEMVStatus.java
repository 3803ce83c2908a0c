package io.weldaria.spin.msg;

/** User interface status (EMV Book A). */
public enum SpinEMVStatus {
    SP_MSG_STATUS_NOT_READY((byte) 0x00),
    SP_MSG_STATUS_IDLE((byte) 0x01),
    SP_MSG_STATUS_READY_TO_READ((byte) 0x02),
    SP_MSG_STATUS_PROCESSING((byte) 0x03),
    SP_MSG_STATUS_CARD_READ_SUCCESSFULLY((byte) 0x04),
    SP_MSG_STATUS_PROCESSING_ERROR((byte) 0x05);

    public final byte id;

    SpinEMVStatus(byte id) {
        this.id = id;
    }

    /** The constant with this wire code, or null for a code the SDK does not name. */
    public static SpinEMVStatus valueOf(byte id) {
        for (SpinEMVStatus value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
