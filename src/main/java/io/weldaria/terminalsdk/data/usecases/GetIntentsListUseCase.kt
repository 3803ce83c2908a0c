/*
 * Fetches a page of intents from the transaction service and hands the outcome to a listener.
 * invoke makes the network call on the IO dispatcher through the API the ServerSwitcher currently
 * returns, and wraps either the body or the caught error in ApiResponse. Each failure leaves a
 * crash-reporting breadcrumb, and failures other than HTTP 4xx are also captured as exceptions.
 * Listener callbacks then run on the main dispatcher: success passes the items, and an error sends
 * a GeneralFailure followed by onWeldariaException.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.IntentsListResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.GetIntentsListListener
import io.weldaria.terminalsdk.listeners.failures.GetIntentsListFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

internal class GetIntentsListUseCase constructor(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
) {
     suspend operator fun invoke(
         page: Int?,
         pageSize: Int?,
        status: String?,
        isReconciled: Boolean?,
        startDate: String?,
        endDate: String?,
        customerReferenceNumber: String?,
        getIntentsListListener: GetIntentsListListener,
    ) {
        val result: ApiResponse<IntentsListResponse> = try {
            ApiResponse.Success(withContext(Dispatchers.IO) {
                // Nullable numeric and boolean filters are sent as strings through toString, and a
                // null filter stays null, so page 2 becomes "2".
                serverSwitcher.getApiService().getTransactions2(
                    page = page?.toString(),
                    limit = pageSize?.toString(),
                    status = status,
                    isReconciled = isReconciled?.toString(),
                    from = startDate,
                    to = endDate,
                    customerReferenceNumber = customerReferenceNumber
                )
            })
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; without it the generic catch below
            // would turn a cancelled call into an error callback.
            throw e
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only host plus encoded path is kept, so any query string is left out of the
            // breadcrumb, e.g. "safeApiCall failed: HttpException url=host/path code=404";
            // non-HTTP failures give a null url, which is omitted.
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
            if (httpException == null || httpException.code() !in 400..499) {
                // Non-HTTP throwables and codes outside 400..499 are captured, so a 500 is
                // reported while a 404 only leaves the breadcrumb.
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        when (val response = result) {
            is ApiResponse.Success<IntentsListResponse> -> {
                if (LoggerEnabler.enableLogs) {
                    Timber.d("GetTransactionsListUseCase: invoke: Success ${response.items}")
                }

                // Main.immediate skips a redispatch when the caller is already on the main thread.
                withContext(Dispatchers.Main.immediate) {
                    getIntentsListListener.onGetIntentsListSuccess(response.items)
                }
            }

            is ApiResponse.Error -> {
                withContext(Dispatchers.Main.immediate) {
                    // The failure message joins the English error text and the English solution
                    // text with ", ".
                    getIntentsListListener.onGetIntentsListFailure(
                        GetIntentsListFailure.GeneralFailure(
                            response.requestException.messageError.error.english + ", " + response.requestException.messageError.solution.english
                        )
                    )
                    // This runs after the failure callback, inside the same main-thread block.
                    getIntentsListListener.onWeldariaException(response.requestException)
                }
            }
        }
    }
}
