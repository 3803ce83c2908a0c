/*
 * Reverses a payment intent, given its id and a Location, and reports the outcome to a
 * ReverseTransactionListener. The request uses the API service that ServerSwitcher returns at call
 * time and runs on the IO dispatcher. Any throwable is logged as a breadcrumb, may be captured as
 * a crash, and is turned by resolveError into an ApiResponse.Error. Listener callbacks are made
 * through runOnMainThread.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.ID2
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.ReverseResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.ReverseTransactionListener
import io.weldaria.terminalsdk.listeners.failures.ReverseTransactionFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.runOnMainThread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

internal class ReverseIntentUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
) {

    suspend operator fun invoke(
        intentId: String,
        location: Location,
        reverseTransactionListener: ReverseTransactionListener
    ) {
        // The try is used as an expression, so response is Success when the call returns and Error
        // for anything thrown, HTTP or otherwise, and the listener is called in both cases.
        val response: ApiResponse<ReverseResponse> = try {
            val result = withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().reverseIntent(
                    ID2(
                        intentId = intentId,
                        location = location
                    )
                )
            }
            ApiResponse.Success(result)
        } catch (throwable: Throwable) {
            val httpException = throwable as? HttpException
            val httpUrl = httpException?.response()?.raw()?.request?.url
            // Only host and encoded path go into the breadcrumb, so scheme, port and query
            // parameters are left out, and non-HTTP failures have no URL.
            val safeUrl = httpUrl?.let { "${it.host}${it.encodedPath}" }

            val jvmType = throwable::class.java.simpleName
            CrashReportingHelper.addBreadcrumb(
                category = "http",
                message = buildString {
                    append("safeApiCall failed: ")
                    append(jvmType)
                    // For a 404 the message reads "safeApiCall failed: HttpException
                    // url=<host><path> code=404", while a non-HTTP failure adds only its type name
                    // after the prefix.
                    if (safeUrl != null) append(" url=").append(safeUrl)
                    if (httpException != null) append(" code=").append(httpException.code())
                },
                levelName = "ERROR"
            )

            // Client errors (4xx) are not reported as crashes
            if (httpException != null) {
                val code = httpException.code()
                // A 404 is only a breadcrumb, while 500, or any other code outside 400..499, is
                // also captured.
                val is4xx = code in 400..499
                if (!is4xx) {
                    CrashReportingHelper.captureException(throwable)
                }
            } else {
                CrashReportingHelper.captureException(throwable)
            }
            val exception = resolveError(throwable)
            ApiResponse.Error(exception)

        }

        when (response) {
            is ApiResponse.Success -> {
                runOnMainThread {
                    reverseTransactionListener.onReverseTransactionCompleted(response.items)
                }
            }
            is ApiResponse.Error -> {
                runOnMainThread {
                    // The listener gets one text joining the English error and solution messages
                    // with a comma, then the full exception.
                    reverseTransactionListener.onReverseTransactionFailure(
                        ReverseTransactionFailure.GeneralFailure(
                            "${response.requestException.messageError.error.english}, ${response.requestException.messageError.solution.english}"
                        )
                    )

                    reverseTransactionListener.onWeldariaException(response.requestException)

                }
            }
        }
    }
}
