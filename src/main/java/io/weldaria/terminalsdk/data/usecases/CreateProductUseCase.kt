/*
 * Creates a product through the transaction service and reports the result to a listener on the
 * main thread. The network call runs on the IO dispatcher against whichever service the server
 * switcher returns. Any throwable is recorded as a crash-reporting breadcrumb and turned into an
 * error response. A success passes the created product to the listener. An error yields a general
 * failure, built from the English error and solution text, followed by an exception callback.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.CreateProductParams
import io.weldaria.terminalsdk.data.dto.Product
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.CreateProductListener
import io.weldaria.terminalsdk.listeners.failures.CreateProductFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class CreateProductUseCase(internal val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {
    suspend operator fun invoke(params: CreateProductParams, listener: CreateProductListener) {
        // Every throwable from the call is converted into ApiResponse.Error here rather than
        // propagating to the caller.
        val response: ApiResponse<Product> = try {
            ApiResponse.Success(withContext(Dispatchers.IO) { serverSwitcher.getApiService().createProduct(params) })
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only host plus encoded path is kept, so no query string is included. It is null when
            // the failure is not an HTTP exception.
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
            // For example, this builds "safeApiCall failed: HttpException url=<host><path>
            // code=404".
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
            // Client errors (4xx) are only recorded as breadcrumbs, not reported as exceptions
            if (httpException == null || httpException.code() !in 400 until 500) {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }
        when (response) {
            is ApiResponse.Success -> {
                // Main.immediate runs the callback without re-dispatching if the caller is already
                // on the main thread.
                withContext(Dispatchers.Main.immediate) {
                    listener.onCreateProductSuccess(response.items)
                }
            }
            is ApiResponse.Error -> {
                withContext(Dispatchers.Main.immediate) {
                    listener.onCreateProductFailure(CreateProductFailure.GeneralFailure(response.requestException.messageError.error.english + ", " + response.requestException.messageError.solution.english))
                    // This runs after the failure callback and receives the same request
                    // exception.
                    listener.onWeldariaException(response.requestException)
                }
            }
        }
    }
}
