/*
 * Fetches the pending transactions total from the API service that the ServerSwitcher returns, and
 * reports the result to a PendingTotalListener. The try block either yields ApiResponse.Success
 * or, through resolveError, ApiResponse.Error. A following when passes that response to listener
 * callbacks inside runOnMainThread.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.PendingTotalListener
import io.weldaria.terminalsdk.listeners.failures.PendingTotalFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.runOnMainThread

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

class PendingTotalUseCase(private val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {
    /**
     * The call suspends until the request finishes. The listener is called only inside
     * runOnMainThread blocks, never directly on the IO dispatcher.
     */
    suspend operator fun invoke(pendingTotalListener: PendingTotalListener) {

        val pendingTotalResponse = try {
            // The request runs on Dispatchers.IO, and any Throwable it raises other than
            // cancellation is turned into ApiResponse.Error instead of reaching the caller.
            ApiResponse.Success(withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().getPendingTransactionsTotal()
            })
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the calling coroutine stop normally. Without this
            // clause, the catch-all below would log it and deliver it to the listener as an API
            // error.
            throw e
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only an HttpException carries a response. For other failures, such as I/O
            // exceptions, url and the code are both null, so the message holds just the
            // exception's simple name.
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
            // Client errors (4xx) are not reported as crashes
            if (httpException == null || httpException.code() !in 400..499) {
                // For example, an HTTP 503 or any non-HTTP exception is captured, while a 404 only
                // leaves the breadcrumb.
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        when (pendingTotalResponse) {
            is ApiResponse.Success -> {

                runOnMainThread {
                    // items is handed over in its toString() form, so the listener gets text, not
                    // the typed value.
                    pendingTotalListener.onPendingTotalSuccess(pendingTotalResponse.items.toString())
                }
            }

            is ApiResponse.Error -> {

                runOnMainThread {
                    // The failure text is "<error>, <solution>", both in English.
                    // onWeldariaException then receives the same exception, in the same main-thread
                    // block.
                    pendingTotalListener.onPendingTotalFailure(
                        PendingTotalFailure.GeneralFailure(
                            pendingTotalResponse.requestException.messageError.error.english + ", " + pendingTotalResponse.requestException.messageError.solution.english
                        )
                    )

                    pendingTotalListener.onWeldariaException(pendingTotalResponse.requestException)
                }
            }

            else -> {}
        }
    }

}
