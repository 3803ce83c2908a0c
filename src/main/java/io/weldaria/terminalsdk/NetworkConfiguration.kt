package io.weldaria.terminalsdk

/**
 * Network configuration options for data sharing.
 */
enum class NetworkConfiguration(val id: Int) {
    /** Use device default network */
    DEFAULT(1),

    /** Prefer the SIM card network */
    SIM_PREFERRED(2),

    /** Use the SIM card network only */
    SIM_ONLY(3);

    companion object {
        /** Unknown ids fall back to [DEFAULT]. */
        fun fromId(id: Int): NetworkConfiguration = when (id) {
            // Id 1 and any unmapped id, including 0 or a negative, yield DEFAULT, so this never
            // throws.
            2 -> SIM_PREFERRED
            3 -> SIM_ONLY
            else -> DEFAULT
        }
    }
}
