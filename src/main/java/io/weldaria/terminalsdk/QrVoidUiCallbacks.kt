/*
 * Wires the QR reader UI's void callbacks to the terminal's QR status check only: a check request
 * starts it with no listener, a cancel for any reason stops it for the session, and other events
 * are ignored.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.QrUiCallbacks

internal class QrVoidUiCallbacks(
    private val terminal: Terminal,
) : QrUiCallbacks {
    override fun onCheckPaymentRequested(sessionId: String, transactionId: String) {
        // Start the QR status check without a listener.
        terminal.startQrCheck(sessionId, transactionId, null)
    }
    override fun onReceiptRequested(sessionId: String, transactionId: String) = Unit
    override fun onCancelRequested(sessionId: String, transactionId: String, reason: QrUiCallbacks.CancelReason) {
        terminal.cancelQrCheck(sessionId)
    }
    override fun onUiClosed(sessionId: String, transactionId: String) = Unit
}
