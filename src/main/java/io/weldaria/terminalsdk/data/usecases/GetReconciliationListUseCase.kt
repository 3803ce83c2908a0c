/*
 * Fetches one page of reconciliations through the service supplied by the server switcher and
 * reports the outcome to a listener on the main thread. The network call runs on the IO dispatcher
 * and is folded into an ApiResponse, so the success and failure paths meet in one when-block.
 * Every failure first leaves an HTTP breadcrumb. Only non-HTTP errors and HTTP codes outside
 * 400..499 are captured as exceptions. An empty page is reported as a failure, not as an empty
 * success.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.ReconciliationListResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.GetReconciliationListListener
import io.weldaria.terminalsdk.listeners.failures.GetReconciliationListFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

/**
 * Use case for fetching the reconciliation list.
 */
internal class GetReconciliationListUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
) {
    /**
     * Page and page size are sent as decimal strings, so page 2 becomes "2". A null start or end
     * date is passed as null rather than as a string.
     */
    suspend operator fun invoke(
        page: Int,
        pageSize: Int,
        startDate: Long?,
        endDate: Long?,
        getReconciliationListListener: GetReconciliationListListener
    ) {
        val response: ApiResponse<ReconciliationListResponse> = try {
            val result = withContext(Dispatchers.IO) {
                // The service is asked from the switcher on each call instead of being held in a
                // field.
                val apiService = serverSwitcher.getApiService()
                apiService.getReconciliations("$page", "$pageSize", startDate?.toString(), endDate?.toString())
            }
            ApiResponse.Success(result)
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // The breadcrumb URL is the host followed by the encoded path, with no scheme or
            // query. A 404 therefore gives "safeApiCall failed: HttpException url=<host/path>
            // code=404" and is not captured, while a 500 or any non-HTTP error is.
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
            // Client errors (4xx) are only logged as breadcrumbs, everything else is reported
            if (httpException == null || httpException.code() !in 400..499) {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }
        
        when (response) {
            is ApiResponse.Success -> {
                // An empty data list goes to the failure callback with a fixed message, so
                // listeners never receive a successful empty page.
                if (response.items.data.isEmpty())
                    withContext(Dispatchers.Main.immediate)
                    {
                        getReconciliationListListener.onGetReconciliationListFailure(GetReconciliationListFailure.GeneralFailure("No reconciliations found"))
                    }
                else
                {
                    if (LoggerEnabler.enableLogs) {
                        Timber.d("GetTransactionsListUseCase: invoke: Success ${response.items}")
                    }
                    withContext(Dispatchers.Main.immediate) {
                        getReconciliationListListener.onGetReconciliationListSuccess(response.items)
                    }
                }
            }
            is ApiResponse.Error -> {
                // Both callbacks run in one main-thread block. The failure comes first, carrying
                // the English error and solution joined by a comma, and the raw exception follows.
                withContext(Dispatchers.Main.immediate) {
                    getReconciliationListListener.onGetReconciliationListFailure(
                        GetReconciliationListFailure.GeneralFailure(
                            message = "${response.requestException.messageError.error.english}, ${response.requestException.messageError.solution.english}"
                        )
                    )
                    getReconciliationListListener.onWeldariaException(response.requestException)
                }
            }
        }
    }

}
