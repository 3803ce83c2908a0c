package io.weldaria.softpos.reader_ui.utils

/**
 * Master switch for the Second Display feature. [from] falls back to [DEFAULT]
 * for a missing or unknown value.
 */
enum class SupportSecondDisplay {
    DEFAULT,
    ENABLE,
    DISABLE;

    companion object {
        /**
         * The match is exact and case-sensitive, so null, "enable" or any unknown name gives
         * DEFAULT.
         */
        fun from(value: String?): SupportSecondDisplay =
            value?.runCatching { SupportSecondDisplay.valueOf(this) }?.getOrNull() ?: DEFAULT
    }
}
