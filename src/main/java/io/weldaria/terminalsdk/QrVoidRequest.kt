package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.QrCodeVoidResponse
import io.weldaria.terminalsdk.data.dto.TerminalSDKQRCodeVoid
import io.weldaria.terminalsdk.listeners.QrVoidListener
import io.weldaria.terminalsdk.listeners.failures.QrVoidFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.runOnMainThread

/**
 * Cancel a previous QR Code payment
 * @param intentId Unique UUID to identify this void transaction
 * @param originalIntentId The original UUID sent in qrCodePayment() to void
 * @param location Where the void occurred
 * @param qrVoidListener Callback interface for void failures and completion
 * @see QrVoidListener
 */
internal suspend fun Terminal.qrVoidRequest(
    intentId: String,
    originalIntentId: String,
    location: Location,
    qrVoidListener: QrVoidListener
) {
    // Checked before the use case is built, so a blank or whitespace-only intentId never reaches
    // the request.
    if (intentId.trim().isBlank()) {
        runOnMainThread {
            CrashReportingHelper.captureMessage(
                "Invalid QR void request: intentId is blank",
                "ERROR",
                mapOf(
                    "operation" to "qrVoidRequest",
                    "stage" to "intent_id_blank_before_use_case"
                ),
            )
            // Each failure is reported twice: the failure callback first, then onWeldariaException
            // with a local exception.
            qrVoidListener.onQrVoidFailure(QrVoidFailure.GeneralFailure("IntentId is required"))
            qrVoidListener.onWeldariaException(WeldariaException.local("IntentId is required"))
        }
        return
    }
    if (originalIntentId.trim().isBlank()) {
        runOnMainThread {
            CrashReportingHelper.captureMessage(
                "Invalid QR void request: originalIntentId is blank",
                "ERROR",
                mapOf(
                    "operation" to "qrVoidRequest",
                    "stage" to "original_intent_id_blank_before_use_case"
                ),
            )
            qrVoidListener.onQrVoidFailure(QrVoidFailure.GeneralFailure("Original Intent id is required"))
            qrVoidListener.onWeldariaException(WeldariaException.local("Original intentid is required"))
        }
        return
    }

    // Both ids are sent trimmed, so " abc " and "abc" refer to the same intent.
    provideQrVoidUseCase()(
        TerminalSDKQRCodeVoid(
            intentId.trim(),
            originalIntentId.trim(),
            location
        ),
        object : QrVoidListener by qrVoidListener {
            override fun onQrVoidCompleted(qrCodeVoidResponse: QrCodeVoidResponse) {
                runOnMainThread {
                    // Uses the trimmed intentId, matching the id sent in the request.
                    qrVoidCompleted(qrVoidListener, qrCodeVoidResponse, intentId.trim())
                }
            }
        }
    )
}
