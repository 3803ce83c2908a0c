/*
 * Forwards a QR UI close to the listener's onUiClosed; with a null listener, nothing happens.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.QrPaymentUiListener

internal class QrUiClosedAction(
    private val qrPaymentUiListener: QrPaymentUiListener?,
) : () -> Unit {
    override fun invoke() {
        qrPaymentUiListener?.onUiClosed()
    }
}
