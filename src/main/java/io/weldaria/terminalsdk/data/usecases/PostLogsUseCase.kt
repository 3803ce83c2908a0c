/*
 * Posts a batch of TrackerLogs through the PosServiceApi that the ServerSwitcher returns. The
 * batch is deleted from TerminalSharedPreferences by its batchId only when the post succeeds. A
 * failure is logged as a breadcrumb, captured unless it is an HTTP 4xx, and turned into
 * ApiResponse.Error. The caller never sees that error, because invoke returns Unit in every case.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.TrackerLogs
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.PosServiceApi
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.utils.CrashReportingHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

class PostLogsUseCase(
    private val serverSwitcher: ServerSwitcher<PosServiceApi>, private val weldaRiaSharedPreferences: TerminalSharedPreferences
) {
    suspend operator fun invoke(logs: TrackerLogs) {

        val response = try {
            ApiResponse.Success(withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().postLogs(
                    logs
                )
            })
        } catch (e: Throwable) {
            val httpException = e as? HttpException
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
                // Deletion waits for a successful post, so after a failed upload the batch stays
                // stored under the same batchId.
                weldaRiaSharedPreferences.deleteLogs(logs.batchId)
            }

            is ApiResponse.Error -> {}

            else -> {}
        }
    }
}
