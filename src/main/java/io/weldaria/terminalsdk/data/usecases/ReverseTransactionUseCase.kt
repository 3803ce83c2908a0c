/*
 * Reverses a transaction of a payment intent, sending the intent id and an optional transactionID,
 * and reports the outcome to a ReverseTransactionListener. It takes the same steps as
 * ReverseIntentUseCase: an IO-dispatched call through the service ServerSwitcher currently
 * returns, breadcrumb and crash reporting on failure, resolveError into an ApiResponse.Error, then
 * listener callbacks via runOnMainThread.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.ID2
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

internal class ReverseTransactionUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
) {

    suspend operator fun invoke(
        intentId: String,
        transactionID: String?,
        reverseTransactionListener: ReverseTransactionListener
    ) {
        // Because the try is an expression, it always yields a response, so a failure from the
        // request reaches the listener instead of propagating to the caller.
        val response: ApiResponse<ReverseResponse> = try {
            val result = withContext(Dispatchers.IO) {
                // transactionID may be null and is put into ID2 unchanged, and no location is sent
                // here.
                serverSwitcher.getApiService().reverseTransaction(
                    ID2(
                        intentId = intentId,
                        transactionID = transactionID
                    )
                )
            }
            ApiResponse.Success(result)
        } catch (throwable: Throwable) {
            val httpException = throwable as? HttpException
            val httpUrl = httpException?.response()?.raw()?.request?.url
            // The breadcrumb keeps just host and encoded path, leaving out scheme, port and query,
            // and it stays null for non-HTTP errors such as an IOException.
            val safeUrl = httpUrl?.let { "${it.host}${it.encodedPath}" }

            val jvmType = throwable::class.java.simpleName
            CrashReportingHelper.addBreadcrumb(
                category = "http",
                message = buildString {
                    append("safeApiCall failed: ")
                    append(jvmType)
                    // Example message for a 503: "safeApiCall failed: HttpException
                    // url=<host><path> code=503".
                    if (safeUrl != null) append(" url=").append(safeUrl)
                    if (httpException != null) append(" code=").append(httpException.code())
                },
                levelName = "ERROR"
            )

            // Client errors (4xx) are not reported as crashes
            if (httpException != null) {
                val code = httpException.code()
                // With code 409 nothing is captured, while with 503 or 302 the throwable is
                // captured as well as logged.
                val is4xx = code in 400..499
                if (!is4xx) {
                    CrashReportingHelper.captureException(throwable)
                }
            } else {
                CrashReportingHelper.captureException(throwable)
            }
            val exception = resolveError(throwable)
            // resolveError supplies the exception whose English error and solution texts feed the
            // failure message below.
            ApiResponse.Error(exception)

        }

        when (response) {
            is ApiResponse.Success -> {
                runOnMainThread {
                    reverseTransactionListener.onReverseTransactionCompleted(response.items)
                }
            }
            is ApiResponse.Error -> {
                // The failure callback comes before onWeldariaException, and both run on the main
                // thread in this order.
                runOnMainThread {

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
