/*
 * Waits the given time, then finishes the host activity only if the fragment is still COMPLETING,
 * clearing its action views first.
 */
package io.weldaria.softpos.reader_ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

private suspend fun ReaderStateFragment.finishAfterDelay(displayDurationMs: Long) {
    try {
        delay(displayDurationMs)
    } catch (ignored: CancellationException) {
        currentUIState = ReaderStateFragment.UIState.NONE
        return
    }
    try {
        // If the state changed during the wait, e.g. to SENDING, the screen stays open.
        if (currentUIState == ReaderStateFragment.UIState.COMPLETING) {
            currentUIState = ReaderStateFragment.UIState.NONE
            binding.actionContainer.removeAllViews()
            activity?.finish()
        }
    } catch (ignored: CancellationException) {
        currentUIState = ReaderStateFragment.UIState.NONE
    }
}
