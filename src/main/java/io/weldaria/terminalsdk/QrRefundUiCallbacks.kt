/*
 * Bridges the QR reader UI's refund callbacks to the terminal's QR status check and the caller's
 * QrRefundListener. A check request starts polling through startQrCheck with an anonymous listener
 * that relays statuses and errors to the refund listener. A cancel always stops the check for that
 * session. Receipt and UI-closed events are ignored.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.QrUiCallbacks
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener
import io.weldaria.terminalsdk.listeners.QrRefundListener
import io.weldaria.terminalsdk.listeners.failures.QrRefundFailure
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.runOnMainThread

internal class QrRefundUiCallbacks(
    private val terminal: Terminal,
    private val qrRefundListener: QrRefundListener,
) : QrUiCallbacks {
    override fun onCheckPaymentRequested(sessionId: String, transactionId: String) {
        terminal.startQrCheck(sessionId, transactionId, object : QrPaymentUiListener {
            override fun onQrPaymentStatusCompleted(status: QrStatusResponse) {
                qrRefundListener.onQrRefundSuccess(status)
            }
            override fun onQrPaymentStatusFailed(status: QrStatusResponse) {
                qrRefundListener.onQrRefundSuccess(status)
            }
            override fun onQrPaymentStatusExpired(status: QrStatusResponse) {
                qrRefundListener.onQrRefundSuccess(status)
            }
            // A transport-level failure reaches the listener twice, first as a GeneralFailure and
            // then as a local WeldariaException with the same message.
            override fun onQrPaymentFailure(message: String) {
                qrRefundListener.onQrRefundFailure(QrRefundFailure.GeneralFailure(message))
                qrRefundListener.onWeldariaException(WeldariaException.local(message))
            }
            // Exceptions already raised as WeldariaException are forwarded once, unchanged.
            override fun onWeldariaException(weldaRiaException: WeldariaException) {
                qrRefundListener.onWeldariaException(weldaRiaException)
            }
        })
    }
    override fun onReceiptRequested(sessionId: String, transactionId: String) = Unit
    override fun onCancelRequested(sessionId: String, transactionId: String, reason: QrUiCallbacks.CancelReason) {
        // The check is stopped for every cancel reason before any failure is reported.
        terminal.cancelQrCheck(sessionId)
        // Only a countdown timeout becomes a refund failure; other cancel reasons stop the check
        // without telling the listener anything.
        if (reason == QrUiCallbacks.CancelReason.COUNTDOWN_TIMEOUT) {
            // Posted to the main thread because the cancel callback may arrive on another thread.
            runOnMainThread { qrRefundListener.onQrRefundFailure(QrRefundFailure.GeneralFailure("QR refund timed out.")) }
        }
    }
    override fun onUiClosed(sessionId: String, transactionId: String) = Unit
}
