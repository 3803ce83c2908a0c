/*
 * Sends one message to the QR listener, if present, first as a payment failure and then as a local
 * exception.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.QrPaymentUiListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal class QrFailureUiAction(
    private val qrPaymentUiListener: QrPaymentUiListener?,
    private val msg: String,
) : () -> Unit {
    override fun invoke() {
        qrPaymentUiListener?.onQrPaymentFailure(msg)
        qrPaymentUiListener?.onWeldariaException(WeldariaException.local(msg))
    }
}
