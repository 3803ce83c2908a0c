package io.weldaria.terminalsdk

/**
 * Steps of a card transaction reported to the host through
 * RefundTransactionListener.onTransactionLifecycleEvent while the transaction is still running.
 */
sealed class TransactionLifecycleEvent {
    /** The card asked for the contact (chip) EMV continuation after the online answer. */
    object ContactEmvRequired : TransactionLifecycleEvent()

    /** The backend answered the request; [terminalRrn] is the terminal's retrieval reference. */
    data class RequestCompleted(val terminalRrn: String?) : TransactionLifecycleEvent()
}
