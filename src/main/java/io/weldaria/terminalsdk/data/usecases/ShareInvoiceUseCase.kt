/*
 * Sends a share-invoice request through the service the ServerSwitcher returns, on the IO
 * dispatcher, and reports the outcome to the listener on the main thread. Each failure leaves an
 * HTTP breadcrumb, and failures other than 4xx responses are also captured as exceptions. On error
 * the listener first gets a general failure made from the English error and solution texts, then
 * the raw request exception.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.ShareInvoiceParams
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.ShareInvoiceListener
import io.weldaria.terminalsdk.listeners.failures.ShareInvoiceFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class ShareInvoiceUseCase(
    val serverSwitcher: ServerSwitcher<TransactionServiceApi>
)  {

    suspend operator fun invoke(
        shareInvoiceParams: ShareInvoiceParams,
        listener: ShareInvoiceListener,
    ) {
        // Any Throwable from the service lookup or the call becomes an Error instead of
        // propagating.
        val response: ApiResponse<Unit> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    val apiService = serverSwitcher.getApiService()
                    apiService.shareInvoice(shareInvoiceParams)
                }
            )
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only an HttpException yields a URL, and the query string is dropped because only the
            // host and encoded path are joined.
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
            // A 404 gives a message like "safeApiCall failed: HttpException url=<host><path>
            // code=404".
            CrashReportingHelper.addBreadcrumb("http", message, "ERROR")
            // Client errors (4xx) are expected and are not reported as crashes
            if (httpException == null || httpException.code() !in 400..499) {
                // For example, a 500 response or a non-HTTP exception reaches this line.
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        when (response) {
            is ApiResponse.Success -> {
                // Main.immediate skips redispatching when the caller is already on the main
                // thread.
                withContext(Dispatchers.Main.immediate) {
                    listener.onShareInvoiceSuccess()
                }
            }
            is ApiResponse.Error -> {
                withContext(Dispatchers.Main.immediate) {
                    listener.onShareInvoiceFailure(
                        ShareInvoiceFailure.GeneralFailure(
                            "${response.requestException.messageError.error.english}, ${response.requestException.messageError.solution.english}"
                        )
                    )
                    // This callback runs after the failure callback, inside the same main-thread
                    // block.
                    listener.onWeldariaException(
                        response.requestException
                    )
                }
            }
        }
    }

}
