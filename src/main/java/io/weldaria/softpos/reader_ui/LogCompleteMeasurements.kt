/*
 * Callback that logs the fragment's current measurements under the showCompleteTransaction label.
 */
package io.weldaria.softpos.reader_ui

private class LogCompleteMeasurements(private val fragment: ReaderStateFragment) : () -> Unit {
    override fun invoke() {
        val sf = fragment
        sf.logCurrentMeasurements("showCompleteTransaction")
    }
}
