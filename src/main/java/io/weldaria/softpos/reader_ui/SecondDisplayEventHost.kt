/*
 * Implementers say whether PIN entry goes on the secondary display and receive its events.
 */
package io.weldaria.softpos.reader_ui

import io.weldaria.softpos.reader_ui.presentation.SecondDisplayEvent

internal interface SecondDisplayEventHost {
    fun shouldShowPinOnSecondary(): Boolean
    fun dispatchSecondDisplayEvent(event: SecondDisplayEvent)
}
