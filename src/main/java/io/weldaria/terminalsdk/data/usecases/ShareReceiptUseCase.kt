/*
 * Sends a share-receipt request and reports the outcome to a listener on the main thread. The
 * request runs on the IO dispatcher against whatever service the server switcher returns. Any
 * thrown error is logged as a breadcrumb, may be captured for crash reporting, and is turned into
 * an error response by resolveError. A success triggers one success callback, and a failure
 * triggers a failure callback followed by the exception callback.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.ShareReceiptParams
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.ShareReceiptListener
import io.weldaria.terminalsdk.listeners.failures.ShareReceiptFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class ShareReceiptUseCase (
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {

    suspend operator fun invoke(params: ShareReceiptParams, listener: ShareReceiptListener) {
        val result: ApiResponse<Unit> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    // The service is fetched inside the try, so failing to obtain it is handled
                    // like a failed request.
                    val api = serverSwitcher.getApiService()
                    api.shareReceipt(params)
                }
            )
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only the host and encoded path are kept, so query parameters stay out of the
            // breadcrumb; for non-HTTP errors url is null.
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
            val message = buildString {
                append("safeApiCall failed: ")
                append(e.javaClass.simpleName)
                if (url != null) {
                    append(" url=").append(url)
                }
                if (httpException != null) {
                    // For an HTTP 404 the message reads like "safeApiCall failed: HttpException
                    // url=host/path code=404".
                    append(" code=").append(httpException.code())
                }
            }
            CrashReportingHelper.addBreadcrumb("http", message, "ERROR")
            // Client errors (4xx) are not reported as exceptions
            if (httpException == null || httpException.code() !in 400..499) {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }
        when (val apiResponse = result) {
            is ApiResponse.Success -> {
                withContext(Dispatchers.Main.immediate) {
                    listener.onShareReceiptSuccess()
                }
            }

            is ApiResponse.Error -> {
                withContext(Dispatchers.Main.immediate) {
                    // The error text and solution text are joined with a comma, so error X and
                    // solution Y give "X, Y".
                    apiResponse.requestException.messageError.error.english.plus(", " + apiResponse.requestException.messageError.solution.english)
                        .let {
                            listener.onShareReceiptFailure(
                                ShareReceiptFailure.GeneralFailure(
                                    it
                                )
                            )
                        }
                    // This runs after the general failure callback, inside the same main-thread
                    // context.
                    listener.onWeldariaException(apiResponse.requestException)
                }
            }
        }
    }
}
