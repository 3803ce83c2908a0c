/*
 * Requests reconciliation and reports the receipts response, or a failure, to a ReconcileListener.
 * invoke calls reconcile() on the service from ServerSwitcher. Any non-cancellation throwable
 * leaves a breadcrumb, is captured unless it carries a 4xx HTTP code, and becomes
 * ApiResponse.Error through resolveError. The error handling is the same as in QrStatusUseCase,
 * and listener callbacks are dispatched through runOnMainThread.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.ReconciliationReceiptsResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.ReconcileListener
import io.weldaria.terminalsdk.listeners.failures.ReconcileFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class ReconcileUseCase(private val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {
    /**
     * Reports the outcome on the main thread: onReconcileCompleted with the full response, or a
     * failure followed by onWeldariaException.
     */
    suspend operator fun invoke(reconcileListener: ReconcileListener) {
        val response: ApiResponse<ReconciliationReceiptsResponse> = try {
            // The call runs on the IO dispatcher; any thrown exception other than cancellation becomes
            // ApiResponse.Error instead of propagating to the caller.
            ApiResponse.Success(withContext(Dispatchers.IO) { serverSwitcher.getApiService().reconcile() })
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of reaching the listener
            // as a failure.
            throw e
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // The breadcrumb keeps only the host and encoded path. For non-HTTP failures the value
            // is null, and the code segment is left out as well.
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
            if (httpException != null) {
                val code = httpException.code()
                // For example, a 401 fails both checks and skips capture, while a 500 or any 3xx
                // code is captured.
                if (400 > code || code >= 500) {
                    CrashReportingHelper.captureException(e)
                }
            } else {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }
        when (response) {
            is ApiResponse.Success->{
                runOnMainThread {
                    // The whole response is passed on without checking any inner field, unlike the
                    // QR status flow, which rejects a null result.
                    reconcileListener.onReconcileCompleted(response.items)
                }
            }

            is ApiResponse.Error->{
                runOnMainThread {
                    reconcileListener.onReconcileFailure(
                        ReconcileFailure.GeneralFailure(response.requestException.messageError.error.english+ ", " +
                                response.requestException.messageError.solution.english)
                    )
                    // Called after onReconcileFailure in the same main-thread block, with the raw
                    // request exception.
                    reconcileListener.onWeldariaException(response.requestException)
                }
            }
        }
    }
}
