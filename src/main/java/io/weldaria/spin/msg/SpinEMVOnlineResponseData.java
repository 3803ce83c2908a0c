package io.weldaria.spin.msg;

/** Online response data field of the outcome (EMV Book A). */
public enum SpinEMVOnlineResponseData {
    SP_MSG_ONLINE_RESPONSE_EMV_DATA((byte) 0x01),
    SP_MSG_ONLINE_RESPONSE_ANY((byte) 0x02),
    SP_MSG_ONLINE_RESPONSE_NOT_APPLICABLE((byte) 0x0F);

    public final byte id;

    SpinEMVOnlineResponseData(byte id) {
        this.id = id;
    }

    /** The constant with this wire code, or null for a code the SDK does not name. */
    public static SpinEMVOnlineResponseData valueOf(byte id) {
        for (SpinEMVOnlineResponseData value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
