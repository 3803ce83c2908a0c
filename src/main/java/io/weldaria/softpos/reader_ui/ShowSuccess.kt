/*
 * Marks the done button finished, plays the SUCCESS animation, then shows the successful
 * completion screen.
 */
package io.weldaria.softpos.reader_ui

private class ShowSuccess(private val fragment: ReaderStateFragment) : () -> Unit {
    override fun invoke() {
        val sf = fragment
        sf.setDoneButtonFinishedState()
        sf.showProgressAnimation("SUCCESS")
        sf.showCompleteTransaction(true)
    }
}
