/*
 * Requests a QR code for a transaction from the remote transaction service and reports the result
 * to a listener. The network call runs on the IO dispatcher. Any failure is logged as a
 * crash-reporting breadcrumb, may also be captured as an exception, and is turned into an error
 * response by resolveError. On success, a transactionId or intentId that the server leaves null is
 * filled in from the request payload before the listener receives the code.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.TerminalSDKQRCode
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.GenerateQrCodeListener
import io.weldaria.terminalsdk.listeners.failures.GenerateQrCodeFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.runOnMainThread

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

import timber.log.Timber

internal class GenerateQrCodeUseCase(private val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {

    suspend operator fun invoke(qrCodePayload: TerminalSDKQRCode, generateQrCodeListener: GenerateQrCodeListener) {
        // Any throwable from the request other than cancellation becomes ApiResponse.Error here
        // instead of propagating to the caller.
        val response: ApiResponse<GeneratedQRCode> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    serverSwitcher.getApiService().generateQrCode(qrCodePayload)
                }
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so a cancelled caller stops here without any listener
            // callback or crash report.
            if (e is CancellationException) throw e
            val httpException = e as? HttpException
            // Only the host and encoded path are kept, so query parameters stay out of the
            // breadcrumb; this is null for failures that are not HTTP errors.
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
            val breadcrumb = buildString {
                append("safeApiCall failed: ")
                append(e.javaClass.simpleName)
                if (url != null) append(" url=").append(url)
                // A 404 HttpException adds code=404 and skips the capture below, while a 500 or an
                // IO error is also captured.
                if (httpException != null) append(" code=").append(httpException.code())
            }
            CrashReportingHelper.addBreadcrumb("http", breadcrumb, "ERROR")
            // Client errors (4xx) are not reported as crashes
            if (httpException == null || httpException.code() !in 400..499) {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        when (response) {
            is ApiResponse.Success -> {
                // Values returned by the server take priority; the payload's ids are used only
                // when the server's are null.
                val qrCode = response.items.copy(
                    transactionId = response.items.transactionId ?: qrCodePayload.transactionId,
                    intentId = response.items.intentId ?: qrCodePayload.intentId
                )
                if (LoggerEnabler.enableLogs) Timber.d("generateQrCode success for intentId=${qrCodePayload.intentId}")
                // Callbacks go through runOnMainThread whatever dispatcher invoked the use case.
                runOnMainThread {
                    generateQrCodeListener.onGenerateQrCodeSuccess(qrCode)
                }
            }

            is ApiResponse.Error -> {
                if (LoggerEnabler.enableLogs) Timber.d("generateQrCode error: ${response.requestException.message}")
                // Both callbacks run in one block, so onGenerateQrCodeFailure always comes before
                // onWeldariaException.
                runOnMainThread {
                    generateQrCodeListener.onGenerateQrCodeFailure(
                        GenerateQrCodeFailure.GeneralFailure(response.requestException.displayMessage)
                    )
                    generateQrCodeListener.onWeldariaException(response.requestException)
                }
            }
        }
    }
}
