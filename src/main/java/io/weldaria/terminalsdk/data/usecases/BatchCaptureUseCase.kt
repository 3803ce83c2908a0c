/*
 * Runs one batch capture request against the transaction service and reports the result to a
 * listener through runOnMainThread. The network call runs on the IO dispatcher. Any throwable it
 * raises becomes an error response, after a breadcrumb is recorded and, unless the failure is an
 * HTTP 4xx, the exception is captured. Success passes the response items to the listener. Failure
 * passes a general failure built from the resolved error text.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.BatchCaptureResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.BatchCaptureListener
import io.weldaria.terminalsdk.listeners.failures.BatchCaptureFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class BatchCaptureUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {
    suspend operator fun invoke(batchCaptureListener: BatchCaptureListener) {
        // Every throwable from the call is caught and turned into an error response, so neither
        // listener callback is skipped by an exception from the request.
        val apiResponse: ApiResponse<BatchCaptureResponse> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    serverSwitcher.getApiService().batchCapture()
                }
            )
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only the host and the encoded path are kept, so any query string stays out of the
            // breadcrumb. The value is null when the failure is not an HTTP error.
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
            // Client errors (4xx) are not reported as exceptions
            if (httpException == null || httpException.code() !in 400 until 500) {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        when (apiResponse) {
            is ApiResponse.Success<BatchCaptureResponse> -> {
                runOnMainThread {
                    batchCaptureListener.onBatchCaptureCompleted(apiResponse.items)
                }
            }

            is ApiResponse.Error -> runOnMainThread {
                // The failure message joins the English error text and the English solution text
                // with a comma.
                batchCaptureListener.onBatchCaptureFailure(
                    BatchCaptureFailure.GeneralFailure(
                        "${apiResponse.requestException.messageError.error.english}, ${apiResponse.requestException.messageError.solution.english}"
                    )
                )
            }
        }
    }
}
