/*
 * Deletes a product on the server and reports the result to a listener. The delete call goes
 * through whichever API service the server switcher returns and runs on the IO dispatcher. Any
 * thrown error is logged as a breadcrumb, sometimes captured for crash reporting, and turned by
 * resolveError into an error response. The listener callbacks then run on the main dispatcher.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.DeleteProductListener
import io.weldaria.terminalsdk.listeners.failures.DeleteProductFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class DeleteProductUseCase(private val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {
    suspend operator fun invoke(productId: String, listener: DeleteProductListener) {
        val safeCall: ApiResponse<Unit> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    serverSwitcher.getApiService().deleteProduct(productId)
                },
            )
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Keeps only the host and the encoded path, so the breadcrumb leaves out the scheme
            // and the query string.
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
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }
        when (safeCall) {
            is ApiResponse.Error -> {
                val weldariaException = safeCall.requestException
                // The immediate main dispatcher runs the callbacks at once, without re-posting,
                // when the caller is already on the main thread.
                withContext(Dispatchers.Main.immediate) {
                    listener.onDeleteProductFailure(
                        DeleteProductFailure.GeneralFailure(
                            "${weldariaException.messageError.error.english}, ${weldariaException.messageError.solution.english}",
                        ),
                    )
                    // This runs after the general failure callback, so the listener gets the
                    // message first and then the full exception.
                    listener.onWeldariaException(weldariaException)
                }
            }

            is ApiResponse.Success -> {
                withContext(Dispatchers.Main.immediate) {
                    listener.onDeleteProductSuccess()
                }
            }
        }
    }
}
