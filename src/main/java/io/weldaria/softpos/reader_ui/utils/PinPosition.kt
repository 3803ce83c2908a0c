package io.weldaria.softpos.reader_ui.utils

/**
 * Which display hosts the PIN pad when a second display is used.
 *
 * [from] falls back to [PRIMARY] for a missing or unknown value.
 */
enum class PinPosition {
    PRIMARY,
    SECONDARY;

    companion object {
        /**
         * valueOf is case-sensitive and throws on an unknown name, which runCatching turns into
         * PRIMARY; "secondary" also gives PRIMARY.
         */
        fun from(value: String?): PinPosition =
            value?.runCatching { PinPosition.valueOf(this) }?.getOrNull() ?: PRIMARY
    }
}
