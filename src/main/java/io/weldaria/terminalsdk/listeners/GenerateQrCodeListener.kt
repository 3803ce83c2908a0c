package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.listeners.failures.GenerateQrCodeFailure

/**
 * Reports QR code generation. Success carries GeneratedQRCode details and failure carries
 * GenerateQrCodeFailure, plus the inherited WeldariaExceptionCallback members.
 */
interface GenerateQrCodeListener : WeldariaExceptionCallback {
    /**
     * Called when QR code generation completes successfully.
     * @param qrCode [GeneratedQRCode] containing the generated QR details.
     */
    fun onGenerateQrCodeSuccess(qrCode: GeneratedQRCode)

    /**
     * Called when QR code generation fails.
     * @param generateQrCodeFailure [GenerateQrCodeFailure] indicating the reason for the failure.
     */
    fun onGenerateQrCodeFailure(generateQrCodeFailure: GenerateQrCodeFailure)
}
