package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.QrUiCallbacks
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener
import io.weldaria.terminalsdk.utils.runOnMainThread

/**
 * Implementation of QrUiCallbacks that bridges UI events back to the Terminal.
 */
class QrUiCallbacksImpl(
    private val terminal: Terminal,
    private val qrPaymentUiListener: QrPaymentUiListener?,
) : QrUiCallbacks {

    /**
     * The same listener is forwarded, so check results reach whoever started the QR flow.
     */
    override fun onCheckPaymentRequested(sessionId: String, transactionId: String) {
        // UI asks SDK to run qrCheck
        terminal.startQrCheck(sessionId, transactionId, qrPaymentUiListener)
    }

    /**
     * The check is cancelled for every reason. Only a countdown timeout also reports expiry, so a
     * manual cancel produces no expiry callback here.
     */
    override fun onCancelRequested(sessionId: String, transactionId: String, reason: QrUiCallbacks.CancelReason) {
        // UI asks SDK to cancel/stop (manual cancel or countdown timeout)
        terminal.cancelQrCheck(sessionId)

        if (reason == QrUiCallbacks.CancelReason.COUNTDOWN_TIMEOUT) {
            // Explicitly surface expiration to merchant listener
            runOnMainThread(QrExpiredUiAction(qrPaymentUiListener))
        }
    }

    override fun onReceiptRequested(sessionId: String, transactionId: String) {
        // Nothing to do when a receipt is requested
    }

    /**
     * Closing the UI does not cancel the check. Only onCancelRequested does that.
     */
    override fun onUiClosed(sessionId: String, transactionId: String) {
        // Bubble to integrator
        runOnMainThread(QrUiClosedAction(qrPaymentUiListener))
    }
}
