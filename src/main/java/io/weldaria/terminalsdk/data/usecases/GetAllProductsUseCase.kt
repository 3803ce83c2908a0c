/*
 * Fetches one page of products from the transaction service and reports the outcome to a listener
 * on the main thread. The API service is taken from the ServerSwitcher at each call, and the
 * request runs on the IO dispatcher. Any throwable is logged as a breadcrumb, possibly captured,
 * and turned into an error result by resolveError. Success hands the items to the listener; an
 * error sends a failure and then the exception.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.GetAllProductsResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.GetAllProductsListener
import io.weldaria.terminalsdk.listeners.failures.GetAllProductsFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class GetAllProductsUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {
    suspend operator fun invoke(
        page: Int,
        limit: Int,
        listener: GetAllProductsListener
    ) {
        // Every throwable from the request is caught, so this method reports failures only through
        // the listener and does not rethrow them.
        val result: ApiResponse<GetAllProductsResponse> = try {
            ApiResponse.Success(withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().getAllProducts(page, limit)
            })
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only the host and encoded path are kept, so the query string stays out of the
            // breadcrumb; for non-HTTP failures this is null.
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
                // For example, a 404 leaves only the breadcrumb, while a 503 or a 302 is also
                // captured.
                if (400 > code || code >= 500) {
                    CrashReportingHelper.captureException(e)
                }
            } else {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        when (val response = result) {
            is ApiResponse.Success -> {
                // Main.immediate runs the callbacks at once when the caller is already on the main
                // thread, rather than posting them.
                withContext(Dispatchers.Main.immediate) {
                    listener.onGetAllProductsSuccess(response.items)
                }
            }

            is ApiResponse.Error -> {
                withContext(Dispatchers.Main.immediate) {
                    // The failure text joins the English error and the English solution with ", ".
                    // The same exception then goes to onWeldariaException, after the failure
                    // callback.
                    listener.onGetAllProductsFailure(
                        GetAllProductsFailure.GeneralFailure(
                            response.requestException.messageError.error.english + ", " + response.requestException.messageError.solution.english
                        )
                    )
                    listener.onWeldariaException(response.requestException)
                }
            }
        }
    }
}
