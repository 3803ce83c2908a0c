package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.GenerateQrCodeListener
import io.weldaria.terminalsdk.listeners.failures.GenerateQrCodeFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Invoked by [Terminal]'s generateQrCode path when the caller-supplied amount
 * string is not numeric. Notifies the listener with a failure and fires
 * weldariaException.
 */
internal class NonNumericAmountQrAction(private val generateQrCodeListener: GenerateQrCodeListener) : () -> Unit {
    override fun invoke() {
        // A shared message keeps the failure and exception text identical.
        val ex = WeldariaException.local("Amount must be a numeric string.")
        // The failure is reported before onWeldariaException; no QR generation is attempted here.
        generateQrCodeListener.onGenerateQrCodeFailure(GenerateQrCodeFailure.GeneralFailure("Amount must be a numeric string."))
        generateQrCodeListener.onWeldariaException(ex)
    }
}
