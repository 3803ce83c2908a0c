/*
 * Reports a missing originalIntentId to a QR void listener, sending the same message first as a
 * general failure and then as a local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.QrVoidListener
import io.weldaria.terminalsdk.listeners.failures.QrVoidFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalQrVoidOriginalIntentIdRequiredAction(
    private val qrVoidListener: QrVoidListener,
) : () -> Unit {
    override fun invoke() {
        val msg = "originalIntentId is required."
        qrVoidListener.onQrVoidFailure(QrVoidFailure.GeneralFailure(msg))
        qrVoidListener.onWeldariaException(WeldariaException.local(msg))
    }
}
