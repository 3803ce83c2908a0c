/*
 * Reports a missing intentId to a QR void listener as a general failure, followed by a local
 * WeldariaException carrying the same message.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.QrVoidListener
import io.weldaria.terminalsdk.listeners.failures.QrVoidFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalQrVoidIntentIdRequiredAction(
    private val qrVoidListener: QrVoidListener,
) : () -> Unit {
    override fun invoke() {
        val msg = "intentId is required."
        qrVoidListener.onQrVoidFailure(QrVoidFailure.GeneralFailure(msg))
        qrVoidListener.onWeldariaException(WeldariaException.local(msg))
    }
}
