/*
 * Action that reports a rejected intent id to a QR-code listener, first as a general failure and
 * then as an exception, both naming the id.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.GenerateQrCodeListener
import io.weldaria.terminalsdk.listeners.failures.GenerateQrCodeFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class InvalidIntentIdQrAction(
    private val generateQrCodeListener: GenerateQrCodeListener,
    private val intentId: String,
) : () -> Unit {
    override fun invoke() {
        // The id is embedded exactly as given.
        val ex = WeldariaException.local("Invalid UUID format: $intentId")
        generateQrCodeListener.onGenerateQrCodeFailure(GenerateQrCodeFailure.GeneralFailure("Invalid UUID format: $intentId"))
        generateQrCodeListener.onWeldariaException(ex)
    }
}
