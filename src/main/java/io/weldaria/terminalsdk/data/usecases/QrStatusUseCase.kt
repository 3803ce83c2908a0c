/*
 * Fetches the status of a QR payment intent and reports it to a QrStatusListener. invoke sends a
 * QrStatusRequest built from the intent id through the service that ServerSwitcher returns,
 * running on the IO dispatcher. A returned envelope is wrapped as ApiResponse.Success. Any
 * non-cancellation throwable leaves a breadcrumb, may be captured, and becomes ApiResponse.Error
 * through resolveError. The when block then maps that result onto listener callbacks through
 * runOnMainThread.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.QrStatusEnvelope
import io.weldaria.terminalsdk.data.dto.QrStatusRequest
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.QrStatusListener
import io.weldaria.terminalsdk.listeners.failures.QrStatusFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

internal class QrStatusUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
) {
    /**
     * Calls exactly one listener path on the main thread: success with the result, or failure
     * (plus onWeldariaException for request errors).
     */
    suspend operator fun invoke(
        intentId: String,
        qrStatusListener: QrStatusListener,
    ) {
        val response: ApiResponse<QrStatusEnvelope> =
            try {
                ApiResponse.Success(
                    withContext(Dispatchers.IO) {
                        // getApiService() is called on every invoke, so each request uses whatever
                        // service serverSwitcher returns at that moment.
                        serverSwitcher.getApiService().qrStatus(QrStatusRequest(intentId))
                    },
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown ahead of the Throwable catch, so a cancelled coroutine
                // stops instead of reaching the listener as an API error.
                throw e
            } catch (e: Throwable) {
                val httpException = e as? HttpException
                // Only the host and encoded path are joined, so the scheme, port and query string
                // stay out of the breadcrumb. The value is null when the failure is not an
                // HttpException.
                val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
                val message = buildString {
                    append("safeApiCall failed: ")
                    append(e.javaClass.simpleName)
                    if (url != null) {
                        append(" url=").append(url)
                    }
                    if (httpException != null) {
                        append(" code=").append(httpException.code())
                    }
                }
                CrashReportingHelper.addBreadcrumb("http", message, "ERROR")
                // Client errors (4xx) are expected and not reported as crashes
                if (httpException != null) {
                    val code = httpException.code()
                    // Codes outside 400..499 are captured. A 503 passes code >= 500 and a 302
                    // passes 400 > code, while a 404 fails both checks and leaves only the
                    // breadcrumb.
                    if (400 > code || code >= 500) {
                        CrashReportingHelper.captureException(e)
                    }
                } else {
                    // Every throwable that is not an HttpException is captured, whatever its type.
                    CrashReportingHelper.captureException(e)
                }
                ApiResponse.Error(resolveError(e))
            }

        when (response) {
            is ApiResponse.Success -> {
                val payload = response.items.result
                // A successful call whose envelope has a null result is still reported as a
                // failure. Unlike the Error branch, this path does not call onWeldariaException.
                if (payload == null) {
                    runOnMainThread {
                        qrStatusListener.onQrStatusFailure(
                            QrStatusFailure.GeneralFailure("qr-status response missing result"),
                        )
                    }
                    return
                }
                runOnMainThread {
                    qrStatusListener.onQrStatusSuccess(payload)
                }
            }
            is ApiResponse.Error -> {
                if (LoggerEnabler.enableLogs) {
                    // The raw message is logged only when LoggerEnabler allows it; the listener
                    // gets displayMessage instead.
                    Timber.d("qrStatus error: ${response.requestException.message}")
                }
                runOnMainThread {
                    qrStatusListener.onQrStatusFailure(
                        QrStatusFailure.GeneralFailure(response.requestException.displayMessage),
                    )
                    // Both callbacks share one main-thread block, so onQrStatusFailure always runs
                    // before onWeldariaException.
                    qrStatusListener.onWeldariaException(response.requestException)
                }
            }
        }
    }
}
