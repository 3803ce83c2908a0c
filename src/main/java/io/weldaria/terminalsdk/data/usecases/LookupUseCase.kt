/*
 * Looks up a transaction by its rrn on the current server and reports the result to a listener on
 * the main thread. The network call runs on the IO dispatcher and its result is wrapped as
 * ApiResponse.Success. Any throwable is logged as a breadcrumb, possibly captured, and mapped
 * through resolveError into an Error. The listener callbacks are then dispatched from the main
 * thread.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.UUID
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.LookupTransactionListener
import io.weldaria.terminalsdk.listeners.failures.LookupTransactionFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class LookupUseCase(private val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {

    suspend operator fun invoke(
        lookupListener: LookupTransactionListener,
        rrn: String
    ) {
        val response: ApiResponse<UUID> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    // getApiService is asked on each call, so the lookup goes to whichever service
                    // the switcher holds at that moment.
                    serverSwitcher.getApiService().getTransactionLookup(rrn)
                }
            )
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only host plus encoded path is kept, without the query string; url stays null when e
            // is not an HttpException.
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
            // client errors (4xx) are not reported as crashes
            if (httpException == null || httpException.code() !in 400 until 500) {
                // A 404 leaves only the breadcrumb, while a 500 or any non-HTTP throwable is also
                // captured.
                CrashReportingHelper.captureException(e)
            }
            // The catch yields a value, so thrown errors end here as an Error result instead of
            // reaching the caller.
            ApiResponse.Error(resolveError(e))
        }
        // The try above only produces Success or Error, so the else branch does nothing.
        when (response) {
            is ApiResponse.Success -> {
                runOnMainThread { // change to main thread to send success
                    lookupListener.onLookupTransactionSuccess(response.items)
                }
            }

            is ApiResponse.Error -> {
                // The general failure text is the English error and solution joined as "error,
                // solution".
                runOnMainThread {
                    // Both callbacks run in one main-thread block, the general failure before
                    // onWeldariaException.
                    lookupListener
                        .onLookupTransactionFailure(
                            LookupTransactionFailure.GeneralFailure(
                                "${response.requestException.messageError.error.english}, ${response.requestException.messageError.solution.english}"
                            )
                        )
                    lookupListener
                        .onWeldariaException(response.requestException)
                }
            }

            else -> Unit

        }

    }
}
