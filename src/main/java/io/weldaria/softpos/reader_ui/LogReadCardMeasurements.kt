/*
 * Callback that logs the fragment's current measurements under the showReadCard label.
 */
package io.weldaria.softpos.reader_ui

private class LogReadCardMeasurements(private val fragment: ReaderStateFragment) : () -> Unit {
    override fun invoke() {
        val sf = fragment
        sf.logCurrentMeasurements("showReadCard")
    }
}
