/*
 * Error display step that logs the state's message and marks the done button finished. It then
 * shows the ERROR animation with that message and the completion screen.
 */
package io.weldaria.softpos.reader_ui

import android.util.Log

private class ShowError(private val state: ReaderUiState, private val fragment: ReaderStateFragment) : () -> Unit {
    override fun invoke() {
        Log.d(
            "ReaderStateFragment",
            "ReaderStateFragment Error inside runWhenViewAvailable: ${state.errorMessage}",
        )
        val sf = fragment
        sf.setDoneButtonFinishedState()
        sf.showProgressAnimation(
            "ERROR",
            state.errorMessage,
        )
        // false selects the unsuccessful completion path.
        sf.showCompleteTransaction(false)
    }
}
