package io.weldaria.spin.msg;

/** Outcome of a kernel run (EMV Book A outcome parameter set). */
public enum SpinEMVMessageID {
    SP_MSG_OUTCOME_APPROVED((byte) 0x01),
    SP_MSG_OUTCOME_DECLINED((byte) 0x02),
    SP_MSG_OUTCOME_ONLINE_REQUEST((byte) 0x03),
    SP_MSG_OUTCOME_END_APPLICATION((byte) 0x04),
    SP_MSG_OUTCOME_SELECT_NEXT((byte) 0x05),
    SP_MSG_OUTCOME_TRY_ANOTHER_INTERFACE((byte) 0x06),
    SP_MSG_OUTCOME_TRY_AGAIN((byte) 0x07),
    SP_MSG_OUTCOME_NOT_APPLICABLE((byte) 0x0F);

    public final byte id;

    SpinEMVMessageID(byte id) {
        this.id = id;
    }

    /** The constant with this wire code, or null for a code the SDK does not name. */
    public static SpinEMVMessageID valueOf(byte id) {
        for (SpinEMVMessageID value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
