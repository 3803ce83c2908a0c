/*
 * Fetches one page of invoices from the API service the server switcher supplies and reports the
 * outcome to a listener. The request runs on the IO dispatcher. Any throwable is logged as a
 * breadcrumb, may be sent to crash reporting, and is turned into an error response by
 * resolveError. Both outcomes are delivered on the main thread, with failures going to two
 * listener callbacks in a fixed order.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.GetInvoiceListResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.GetInvoiceListListener
import io.weldaria.terminalsdk.listeners.failures.GetInvoiceListFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class GetInvoiceListUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
) {
    suspend operator fun invoke(
        page: Int,
        limit: Int,
        listener: GetInvoiceListListener,
    ) {
        val apiResult: ApiResponse<GetInvoiceListResponse> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    // The service is looked up inside the IO block on every call, so whichever
                    // service the switcher returns at that moment is used.
                    val api = serverSwitcher.getApiService()
                    api.getInvoiceList(page, limit)
                }
            )
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only the host and encoded path are kept, so query parameters such as page and limit
            // never reach the breadcrumb.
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
            if (httpException == null || httpException.code() !in 400..499) {
                // A 503 or a failure with no HTTP response is captured, while a 404 leaves only
                // the breadcrumb.
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        when (apiResult) {
            is ApiResponse.Success -> {
                // Main.immediate skips a re-dispatch when the caller is already on the main
                // thread.
                withContext(Dispatchers.Main.immediate) {
                    listener.onGetInvoiceListSuccess(apiResult.items)
                }
            }

            is ApiResponse.Error -> {
                withContext(Dispatchers.Main.immediate) {
                    listener.onGetInvoiceListFailure(
                        GetInvoiceListFailure.GeneralFailure(
                            apiResult.requestException.messageError.error.english + ", " + apiResult.requestException.messageError.solution.english
                        )
                    )
                    // This runs after the failure callback and passes the full exception rather
                    // than the joined English text.
                    listener.onWeldariaException(apiResult.requestException)
                }
            }
        }
    }
}
