/*
 * Fetches reconciliation data for one transaction UUID and reports the outcome to a listener on
 * the main thread. The invoke operator first validates the UUID locally, then calls the API taken
 * from the server switcher on the IO dispatcher and wraps the result in ApiResponse. Failures
 * leave a breadcrumb, may be reported as crashes, and are converted with resolveError. The
 * listener then gets either a success callback, or a typed failure followed by
 * onWeldariaException.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.ReconciliationResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.GetReconciliationListener
import io.weldaria.terminalsdk.listeners.failures.GetReconciliationFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.runOnMainThread
import io.weldaria.terminalsdk.utils.validateUuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

/**
 * Holds only the server switcher, and each invoke asks it for the current API service, so nothing
 * is kept between calls.
 */
class GetReconciliationUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {

    suspend operator fun invoke(
        uuid: String,
        getReconciliationListener: GetReconciliationListener
    ) {
        withContext(Dispatchers.IO) {

            // An invalid UUID never reaches the network. The listener gets both failure callbacks
            // with the same local message, and the method returns early.
            if (!validateUuid(uuid)) {
                runOnMainThread {
                    getReconciliationListener.onGetReconciliationFailure(
                        GetReconciliationFailure.GeneralFailure(
                            "Invalid UUID format, please check the transaction details."
                        )
                    )
                    getReconciliationListener.onWeldariaException(
                        WeldariaException.local(
                            "Invalid UUID format, please check the transaction details."
                        )
                    )
                }
                return@withContext
            }

            // Any Throwable, HTTP or not, becomes ApiResponse.Error here instead of reaching the
            // caller, so the listener is always notified.
            val response: ApiResponse<ReconciliationResponse> = try {
                ApiResponse.Success(
                    withContext(Dispatchers.IO) {
                        serverSwitcher.getApiService()
                            .getReconciliation(uuid)
                    }
                )
            } catch (e: Throwable) {
                val httpException = e as? HttpException
                // Only the host and encoded path go into the message, so query parameters stay out
                // of the breadcrumb.
                val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
                // For example, a 404 HttpException gives "safeApiCall failed: HttpException
                // url=<host><path> code=404".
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
                if (httpException == null || httpException.code() !in 400 until 500) {
                    // For example, a 503 or any non-HTTP exception such as an IOException is
                    // captured, while a 404 only leaves the breadcrumb.
                    CrashReportingHelper.captureException(e)
                }
                ApiResponse.Error(resolveError(e))
            }

            when (response) {

                is ApiResponse.Success -> {

                    // Success items are logged only when the global logging flag is on.
                    if (LoggerEnabler.enableLogs) {
                        Timber.d("GetReconciliations useCase: invoke: Success ${response.items}")
                    }

                    runOnMainThread {
                        getReconciliationListener.onGetReconciliationSuccess(response.items)
                    }
                }

                is ApiResponse.Error -> {
                    runOnMainThread {
                        // The failure text joins the English error and solution strings with ", ".
                        getReconciliationListener.onGetReconciliationFailure(
                            GetReconciliationFailure.GeneralFailure(
                                response.requestException.messageError.error.english
                                        + ", "
                                        + response.requestException.messageError.solution.english
                            )
                        )
                        // onWeldariaException always follows the typed failure, with the same
                        // exception object.
                        getReconciliationListener.onWeldariaException(response.requestException)
                    }
                }
            }
        }
    }
}
