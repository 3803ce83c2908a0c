package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.QrCodeVoidResponse
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.failures.QrVoidFailure

/** Outcome of a QR void. */
interface QrVoidListener : WeldariaExceptionCallback {
    fun onQrVoidSuccess(response: QrStatusResponse)
    fun onQrVoidQrCodeGenerated(qrCode: GeneratedQRCode)
    fun onQrVoidFailure(failure: QrVoidFailure)

    /** The backend's answer to the void request; optional. */
    fun onQrVoidCompleted(qrCodeVoidResponse: QrCodeVoidResponse) {}
}
