/*
 * Fetches one invoice by id from the transaction service and delivers the outcome to a listener on
 * the main thread. The request runs on the IO dispatcher against whichever API service the server
 * switcher currently returns. A failed request becomes an error result and leaves a
 * crash-reporting breadcrumb, so it reaches the listener instead of being thrown.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.GetInvoiceResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.GetInvoiceListener
import io.weldaria.terminalsdk.listeners.failures.GetInvoiceFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class GetInvoiceUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {
    suspend operator fun invoke(invoiceId: String, listener: GetInvoiceListener) {
        val result: ApiResponse<GetInvoiceResponse> = try {
            ApiResponse.Success(withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().getInvoice(invoiceId)
            })
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only HTTP failures carry a response, so url stays null for network or parsing
            // errors, and query strings are left out because only the host and encoded path are
            // joined.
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
            if (httpException == null || httpException.code() !in 400..499) {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }
        when (result) {
            is ApiResponse.Success -> withContext(Dispatchers.Main.immediate) {
                listener.onGetInvoiceSuccess(result.items)
            }
            is ApiResponse.Error -> withContext(Dispatchers.Main.immediate) {
                // On failure the listener gets two calls in this order: first a general failure
                // built from the English error and solution texts, then the request exception
                // itself.
                listener.onGetInvoiceFailure(
                    GetInvoiceFailure.GeneralFailure("${result.requestException.messageError.error.english}, ${result.requestException.messageError.solution.english}")
                )
                listener.onWeldariaException(result.requestException)
            }
        }
    }
}
