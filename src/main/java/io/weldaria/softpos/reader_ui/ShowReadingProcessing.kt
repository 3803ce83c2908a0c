/*
 * Shows the READING animation, puts the done button into processing, then shows the
 * process-payment view.
 */
package io.weldaria.softpos.reader_ui

private class ShowReadingProcessing(private val fragment: ReaderStateFragment) : () -> Unit {
    override fun invoke() {
        val sf = fragment
        sf.showProgressAnimation("READING")
        sf.setDoneButtonProcessingState()
        sf.showProcessPayment()
    }
}
