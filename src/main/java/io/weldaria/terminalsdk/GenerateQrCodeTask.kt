/*
 * Checks a QR payment request and passes it to the generate-QR use case. The intent id must parse
 * as a UUID and the amount as a number. If either check fails, the listener is told on the main
 * thread and the task stops before any use case is built.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.TerminalSDKQRCode
import io.weldaria.terminalsdk.listeners.GenerateQrCodeListener
import io.weldaria.terminalsdk.utils.runOnMainThread
import java.util.UUID

internal class GenerateQrCodeTask(
    private val intentId: String,
    private val amount: String,
    private val location: Location?,
    private val terminal: Terminal,
    private val customerReferenceNumber: String?,
    private val generateQrCodeListener: GenerateQrCodeListener
) {

    suspend operator fun invoke() {
        try {
            // Parsed only to check the format; the result is thrown away.
            UUID.fromString(intentId)
        } catch (e: IllegalArgumentException) {
            runOnMainThread(InvalidIntentIdQrAction(generateQrCodeListener, intentId))
            return
        }

        // "12.50" passes, while "", "12,50" and "abc" are rejected.
        if (amount.isBlank() || amount.toDoubleOrNull() == null) {
            runOnMainThread(NonNumericAmountQrAction(generateQrCodeListener))
            return
        }

        val loc = location ?: terminal.terminalSharedPreferences.getLocationOrDefault()

        // A fresh id on every call, sent as transactionId, so two calls with the same intentId
        // never share one.
        val sessionId = UUID.randomUUID().toString()

        val generateQrCodeUseCase = terminal.provideGenerateQrCodeUseCase()

        val terminalSDKQRCode = io.weldaria.terminalsdk.data.dto.TerminalSDKQRCode(
            intentId = intentId,
            transactionId = sessionId,
            amount = amount,
            location = loc,
            customerReferenceNumber = customerReferenceNumber
        )

        generateQrCodeUseCase(terminalSDKQRCode, generateQrCodeListener)
    }
}
