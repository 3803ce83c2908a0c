/*
 * Reports a blank intentUUID to a QR refund listener; runQrRefund runs it on the main thread after
 * trimming and returns without calling the refund use case.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.QrRefundListener
import io.weldaria.terminalsdk.listeners.failures.QrRefundFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalQrRefundIntentUuidRequiredAction(
    private val qrRefundListener: QrRefundListener,
) : () -> Unit {
    override fun invoke() {
        val msg = "intentUUID is required."
        qrRefundListener.onQrRefundFailure(QrRefundFailure.GeneralFailure(msg))
        qrRefundListener.onWeldariaException(WeldariaException.local(msg))
    }
}
