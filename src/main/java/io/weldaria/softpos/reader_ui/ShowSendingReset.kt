/*
 * Shows the SENDING animation, first clearing the action container and resetting to NONE when the
 * fragment was already SENDING.
 */
package io.weldaria.softpos.reader_ui

private class ShowSendingReset(private val fragment: ReaderStateFragment) : () -> Unit {
    override fun invoke() {
        val sf = fragment
        // In any other state the action views are left in place.
        if (sf.currentUIState == ReaderStateFragment.UIState.SENDING) {
            sf.clearActionContainer()
            sf.currentUIState = ReaderStateFragment.UIState.NONE
        }
        sf.showProgressAnimation("SENDING")
    }
}
