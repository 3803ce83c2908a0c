/*
 * Callback that logs the fragment's current measurements under the showProcessPayment label.
 */
package io.weldaria.softpos.reader_ui

private class LogProcessPaymentMeasurements(private val fragment: ReaderStateFragment) : () -> Unit {
    override fun invoke() {
        val sf = fragment
        sf.logCurrentMeasurements("showProcessPayment")
    }
}
