/*
 * Callbacks a caller supplies to showQrPayment. Each method takes a session id and a transaction
 * id, and a cancel also says whether the user or the countdown caused it.
 */
package io.weldaria.softpos.reader_ui

interface QrUiCallbacks {
    enum class CancelReason {
        USER_CANCEL,
        COUNTDOWN_TIMEOUT
    }

    fun onCancelRequested(sessionId: String, transactionId: String, reason: CancelReason)
    fun onCheckPaymentRequested(sessionId: String, transactionId: String)
    fun onReceiptRequested(sessionId: String, transactionId: String)
    fun onUiClosed(sessionId: String, transactionId: String)
}
