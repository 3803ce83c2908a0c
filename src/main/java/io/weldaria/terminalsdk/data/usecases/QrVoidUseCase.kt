package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.QrCodeVoidResponse
import io.weldaria.terminalsdk.data.dto.TerminalSDKQRCodeVoid
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.safeApiCall
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.listeners.QrVoidListener
import io.weldaria.terminalsdk.listeners.failures.QrVoidFailure
import io.weldaria.terminalsdk.utils.runOnMainThread

/**
 * Sends a QR void (POST terminals/v2/qr-void) and hands the decoded answer to
 * onQrVoidCompleted, which decides between a QR to show and a final status. Failures reach
 * onQrVoidFailure and then onWeldariaException, on the main thread.
 */
internal class QrVoidUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
) {
    suspend operator fun invoke(
        qrVoidRequest: TerminalSDKQRCodeVoid,
        qrVoidListener: QrVoidListener,
    ) {
        val response = safeApiCall {
            statusAwareJson.decodeFromJsonElement(
                QrCodeVoidResponse.serializer(),
                serverSwitcher.getApiService().qrVoid(qrVoidRequest),
            )
        }
        when (response) {
            is ApiResponse.Success -> runOnMainThread { qrVoidListener.onQrVoidCompleted(response.items) }
            is ApiResponse.Error -> runOnMainThread {
                qrVoidListener.onQrVoidFailure(QrVoidFailure.GeneralFailure(response.requestException.displayMessage))
                qrVoidListener.onWeldariaException(response.requestException)
            }
        }
    }
}
