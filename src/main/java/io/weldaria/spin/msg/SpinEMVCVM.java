package io.weldaria.spin.msg;

/** Cardholder verification method of the outcome (EMV Book A). */
public enum SpinEMVCVM {
    SP_MSG_CVM_NO_CVM((byte) 0x00),
    SP_MSG_CVM_OBTAIN_SIGNATURE((byte) 0x01),
    SP_MSG_CVM_OBTAIN_ONLINE((byte) 0x02),
    SP_MSG_CVM_CONFIRMATION_CODE((byte) 0x03),
    SP_MSG_CVM_NOT_APPLICABLE((byte) 0x0F);

    public final byte id;

    SpinEMVCVM(byte id) {
        this.id = id;
    }

    /** The constant with this wire code, or null for a code the SDK does not name. */
    public static SpinEMVCVM valueOf(byte id) {
        for (SpinEMVCVM value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
