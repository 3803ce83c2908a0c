package io.weldaria.spin.msg;

/** EMV contactless kernel identifier (EMV Book B). */
public enum SpinEMVKernelID {
    KERNEL_1((byte) 0x01),
    KERNEL_2((byte) 0x02),
    KERNEL_3((byte) 0x03),
    KERNEL_4((byte) 0x04),
    KERNEL_5((byte) 0x05),
    KERNEL_6((byte) 0x06),
    KERNEL_7((byte) 0x07);

    public final byte id;

    SpinEMVKernelID(byte id) {
        this.id = id;
    }

    /** The constant with this wire code, or null for a code the SDK does not name. */
    public static SpinEMVKernelID valueOf(byte id) {
        for (SpinEMVKernelID value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
