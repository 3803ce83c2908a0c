package io.weldaria.terminalsdk

/** Intermediate events of a card transaction, delivered to RefundTransactionListener.onTransactionLifecycleEvent. */
sealed class TransactionLifecycleEvent {
    /** The card asks for the contact (inserted-card) EMV flow. */
    object ContactEmvRequired : TransactionLifecycleEvent()

    /** The backend answered the request; carries the terminal's RRN when known. */
    data class RequestCompleted(val terminalRrn: String?) : TransactionLifecycleEvent()
}
