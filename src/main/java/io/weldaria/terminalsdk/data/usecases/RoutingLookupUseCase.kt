/*
 * Runs a routing lookup on the IO dispatcher and never lets an exception escape. A success is
 * wrapped as ApiResponse.Success. Any throwable is logged as a breadcrumb, also captured unless it
 * is an HTTP 4xx, and turned by resolveError into ApiResponse.Error.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.RoutingRequest
import io.weldaria.terminalsdk.data.dto.RoutingResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class RoutingLookupUseCase(private val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {
    suspend operator fun invoke(request: RoutingRequest): ApiResponse<RoutingResponse> {
        return try {
            // getApiService is asked on every call, so a server switch takes effect on the next
            // lookup.
            val response = withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().routingLookup(request)
            }
            ApiResponse.Success(response)
        } catch (e: Throwable) {
            val http = e as? HttpException
            // Set only for HttpException: host plus encoded path, without scheme or query, so the
            // breadcrumb names the endpoint.
            val endpoint = http?.response()?.raw()?.request?.url?.let { "${it.host}${it.encodedPath}" }
            val msg = "safeApiCall failed: ${e.javaClass.simpleName}" +
                    (endpoint?.let { " url=$it" } ?: "") +
                    (http?.let { " code=${it.code()}" } ?: "")
            CrashReportingHelper.addBreadcrumb("http", msg, "ERROR")
            // Client errors (4xx) are only recorded as breadcrumbs, not reported as exceptions
            if (http != null) {
                // For example code 404 leaves just the breadcrumb, while 503 is also captured.
                if (http.code() !in 400..499) CrashReportingHelper.captureException(e)
            } else {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(e.resolveError())
        }
    }
}
