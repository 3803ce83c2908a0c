/*
 * Sends a create-invoice request through the server switcher's current API service on the IO
 * dispatcher and wraps the outcome in ApiResponse. Any failure is logged as a breadcrumb, sent to
 * crash reporting unless it is a 4xx HTTP error, and converted by resolveError. The result then
 * goes to the listener on the main dispatcher.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.CreateInvoiceParams
import io.weldaria.terminalsdk.data.dto.CreateInvoiceResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.CreateInvoiceListener
import io.weldaria.terminalsdk.listeners.failures.CreateInvoiceFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class CreateInvoiceUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {

    /**
     * Any Throwable from the request is caught and becomes an Error result, so failures reach the
     * caller through the listener rather than as thrown exceptions.
     */
    suspend fun invoke(
        params: CreateInvoiceParams,
        listener: CreateInvoiceListener
    ) {

        val result: ApiResponse<CreateInvoiceResponse> = try {
            ApiResponse.Success(withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().createInvoice(params)
            })
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only host and encoded path are kept, so the query string stays out of the
            // breadcrumb; an exception that is not an HTTP error leaves url null and omits it.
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
            if (httpException != null) {
                val code = httpException.code()
                // For example, code 404 skips capture, while 500 or 302 is captured.
                if (400 > code || code >= 500) {
                    CrashReportingHelper.captureException(e)
                }
            } else {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        when (result) {
            is ApiResponse.Success -> withContext(Dispatchers.Main.immediate) {
                listener.onCreateInvoiceSuccess(result.items)
            }

            is ApiResponse.Error -> withContext(Dispatchers.Main.immediate) {
                // The failure callback always fires before onWeldariaException.
                listener.onCreateInvoiceFailure(
                    CreateInvoiceFailure.GeneralFailure(
                        "${result.requestException.messageError.error.english}, ${result.requestException.messageError.solution.english}"
                    )
                )
                listener.onWeldariaException(result.requestException)
            }
        }
    }
}
