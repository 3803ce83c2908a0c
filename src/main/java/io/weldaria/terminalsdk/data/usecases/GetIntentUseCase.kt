/*
 * Fetches one transaction intent by UUID through the API service that ServerSwitcher currently
 * supplies, and reports the outcome to a GetIntentListener. The network call runs on the IO
 * dispatcher. Any throwable other than cancellation becomes an ApiResponse.Error after a
 * breadcrumb is logged, and the exception is also captured unless it is a 4xx HTTP error. A
 * success whose transaction list is empty is reported as a failure, and listener callbacks are
 * delivered on the main thread.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.GetIntentDetails
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.GetIntentListener
import io.weldaria.terminalsdk.listeners.failures.GetIntentFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

/**
 * Keeps no state besides the ServerSwitcher, so getApiService is asked for the current service
 * again on every invoke.
 */
internal class GetIntentUseCase  constructor(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {

    /**
     * Results go only through the listener. Each call ends in exactly one success or failure
     * callback, and the error path also calls onWeldariaException.
     */
    suspend fun invoke(transactionUuid: String, getIntentListener: GetIntentListener) {
        withContext(Dispatchers.IO) {
            val response: ApiResponse<GetIntentDetails> = try {
                ApiResponse.Success(
                    withContext(Dispatchers.IO) {
                        serverSwitcher.getApiService().getTransaction2(
                            transactionUuid = transactionUuid
                        )
                    }
                )
            } catch (e: Throwable) {
                // Rethrowing cancellation lets coroutine cancellation propagate instead of being
                // turned into an API failure delivered to the listener.
                if (e is CancellationException) throw e
                val httpException = e as? HttpException
                // Only an HttpException carries a response, so url stays null for other throwables
                // such as I/O failures; the host and encoded path are kept without the query
                // string.
                val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
                // For example, a 404 from host h at path /p gives "safeApiCall failed:
                // HttpException url=h/p code=404".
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
                // Client errors (4xx) are not reported as crashes
                if (httpException == null || httpException.code() !in 400..499) {
                    // A 500 or a non-HTTP throwable is captured here, while a 404 leaves only the
                    // breadcrumb.
                    CrashReportingHelper.captureException(e)
                }
                ApiResponse.Error(resolveError(e))
            }
            if (LoggerEnabler.enableLogs) {
                Timber.d("transactionUuid: $transactionUuid")
            }

             if (response is ApiResponse.Success) {
                 // Checking the list means a successful response with no transactions still
                 // reaches onGetIntentFailure with "No transaction found".
                 if (response.items.details.transactions.isNotEmpty()) {
                     if (LoggerEnabler.enableLogs) {
                         Timber.d("GetTransactionUseCase: invoke: Success ${response.items}")
                     }
                     runOnMainThread {
                         getIntentListener.onGetIntentSuccess(response.items.details)
                     }
                 } else {
                     // Unlike the other two branches, this one switches context with
                     // Main.immediate instead of going through runOnMainThread.
                     withContext(Dispatchers.Main.immediate) {
                         getIntentListener.onGetIntentFailure(GetIntentFailure.GeneralFailure("No transaction found"))
                     }
                 }
            } else if (response is ApiResponse.Error) {
                 // Both callbacks run in one block, with onGetIntentFailure before
                 // onWeldariaException. The failure text joins the English error and solution as
                 // "error, solution".
                 runOnMainThread {
                     getIntentListener.onGetIntentFailure(
                         GetIntentFailure.GeneralFailure(
                             response.requestException.messageError.error.english + ", " + response.requestException.messageError.solution.english
                         ))
                     getIntentListener.onWeldariaException(response.requestException)
                 }
            }
        }

    }

}
