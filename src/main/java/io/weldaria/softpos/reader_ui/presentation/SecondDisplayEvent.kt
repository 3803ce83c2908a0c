/*
 * Models the screens the second display can be told to show. Each screen carries the display data,
 * Receipt adds the outcome and its text, and Hide carries nothing.
 */
package io.weldaria.softpos.reader_ui.presentation

sealed class SecondDisplayEvent {
    data class Splash(val data: ReaderDisplayData) : SecondDisplayEvent()
    data class Reader(val data: ReaderDisplayData) : SecondDisplayEvent()
    data class Processing(val data: ReaderDisplayData) : SecondDisplayEvent()
    data class Receipt(
        val data: ReaderDisplayData,
        val success: Boolean,
        val title: String,
        val message: String?,
    ) : SecondDisplayEvent()
    /**
     * Hide is a singleton because hiding needs no data, so one shared instance serves every use.
     */
    object Hide : SecondDisplayEvent()
}
