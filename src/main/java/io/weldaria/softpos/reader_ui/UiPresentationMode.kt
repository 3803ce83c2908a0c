/*
 * Lists the reader UI presentation modes and parses them from stored names.
 */
package io.weldaria.softpos.reader_ui

enum class UiPresentationMode {
    SHEET,
    FULL_SCREEN,
    ;

    companion object {
        fun fromNameOrNull(name: String?): UiPresentationMode? =
            values().firstOrNull { it.name == name }

        /**
         * A null, unknown or differently cased name falls back to SHEET.
         */
        fun fromNameOrDefault(name: String?): UiPresentationMode =
            fromNameOrNull(name) ?: SHEET
    }
}
