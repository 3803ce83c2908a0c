package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.QrRefundListener
import io.weldaria.terminalsdk.utils.runOnMainThread

/**
 * Trims and validates the intent and refund UUIDs, reporting a blank one on the main thread,
 * then runs the QR refund use case with a listener that shows the refund QR UI.
 */
suspend fun Terminal.runQrRefund(
    intentUUID: String,
    refundUUID: String,
    amount: String?,
    qrRefundListener: QrRefundListener,
) {
    // The intent UUID is checked first, so when both are blank only the intent error is reported.
    val normalizedIntentUUID = intentUUID.trim()
    if (normalizedIntentUUID.isBlank()) {
        runOnMainThread(TerminalQrRefundIntentUuidRequiredAction(qrRefundListener))
        return
    }

    // Surrounding whitespace is dropped, e.g. " abc " goes on as "abc". The same value reaches the
    // QR UI.
    val normalizedRefundUUID = refundUUID.trim()
    if (normalizedRefundUUID.isBlank()) {
        runOnMainThread(TerminalQrRefundRefundUuidRequiredAction(qrRefundListener))
        return
    }

    // The amount passes through as given; the country comes from networkParams.
    provideQrRefundUseCase().invoke(
        normalizedIntentUUID,
        normalizedRefundUUID,
        networkParams.country,
        amount,
        TerminalQrRefundListener(
            qrRefundListener = qrRefundListener,
            terminal = this,
            normalizedRefundUUID = normalizedRefundUUID,
        ),
    )
}
