/*
 * Shows either the PIN prompt or the sending screen, chosen by a flag fixed at construction time.
 */
package io.weldaria.softpos.reader_ui

private class ShowSendingOrWaitingForPin(private val showWaitingForPin: Boolean, private val fragment: ReaderStateFragment, private val state: ReaderUiState) : () -> Unit {
    override fun invoke() {
        val sf = fragment
        when {
            showWaitingForPin -> sf.showWaitingForPin()
            else -> {
                sf.showProgressAnimation("SENDING")
                sf.showProcessPayment()
                // Hands over the state's routing execute deadline, possibly null, after the
                // payment view is shown.
                sf.syncProcessPaymentDeadline(state.routingExecuteDeadlineEpochMs)
            }
        }
    }
}
