/*
 * Requests a proxy room from the transaction service through the API the server switcher currently
 * supplies, and reports the result to a listener. The call runs on the IO dispatcher, and any
 * throwable becomes a breadcrumb, an optional captured exception and an ApiResponse.Error built by
 * resolveError. The listener is then called on the main dispatcher, with the items on success or
 * with a failure message followed by the exception callback.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.ProxyRoomResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.CreateProxyRoomListener
import io.weldaria.terminalsdk.listeners.failures.CreateProxyRoomFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class CreateProxyRoomUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {

    suspend operator fun invoke(listener: CreateProxyRoomListener) {

        // Catching Throwable means every failure of the call ends up as an Error response instead
        // of propagating.
        val response: ApiResponse<ProxyRoomResponse> = try {
            ApiResponse.Success(withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().createProxyRoom()
            })
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only the host and encoded path are kept, so query parameters stay out of the
            // breadcrumb.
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


        when (response) {

            is ApiResponse.Success -> {
                // The immediate dispatcher runs the callback without redispatching when already on
                // the main thread.
                withContext(Dispatchers.Main.immediate) {
                    listener.onCreateProxyRoomSuccess(response.items)
                }
            }

            is ApiResponse.Error -> {
                withContext(Dispatchers.Main.immediate) {
                    // The message is the English error text, a comma, then the English solution
                    // text.
                    listener.onCreateProxyRoomFailure(
                        CreateProxyRoomFailure.GeneralFailure(
                            response.requestException.messageError.error.english + ", " + response.requestException.messageError.solution.english
                        )
                    )
                    // This runs after the failure callback, so the listener sees the failure
                    // first.
                    listener.onWeldariaException(response.requestException)
                }
            }
        }
    }
}
