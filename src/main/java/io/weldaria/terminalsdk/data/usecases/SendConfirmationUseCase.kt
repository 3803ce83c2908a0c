/*
 * Sends a confirmation for a transaction uuid, carrying received, decrypted and parsed flags plus
 * performance items, and reports the outcome to a listener instead of returning it. The request
 * runs on the IO dispatcher, and failures are logged and classified the same way as in
 * RoutingLookupUseCase. The resulting ApiResponse then picks the callback, and each callback is
 * posted through runOnMainThread.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.Confirmation
import io.weldaria.terminalsdk.data.dto.PerformanceItem
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.SendConfirmationListener
import io.weldaria.terminalsdk.listeners.failures.ConfirmationFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal class SendConfirmationUseCase(private val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {
    suspend operator fun invoke(
        listener: SendConfirmationListener,
        uuid: String,
        isReceived: Boolean,
        isDecrypted: Boolean,
        isParsed: Boolean,
        performance: List<PerformanceItem> = emptyList()
    ) {
        // The try expression is the when subject, so each branch gets a smart-cast result: items
        // on success, requestException on error.
        when (
            val result = try {
                // invoke suspends until the request finishes, and callbacks are only posted after
                // that.
                val response = withContext(Dispatchers.IO) {
                    serverSwitcher.getApiService()
                        .sendConfirmation(
                            uuid,
                            confirmation = Confirmation(isReceived, isDecrypted, isParsed, performance)
                        )
                }
                ApiResponse.Success(response)
            } catch (e: Throwable) {
                val http = e as? HttpException
                // Only an HttpException yields an endpoint and a code; any other throwable leaves
                // both parts out of the message.
                val endpoint = http?.response()?.raw()?.request?.url?.let { "${it.host}${it.encodedPath}" }
                val msg = "safeApiCall failed: ${e.javaClass.simpleName}" +
                        (endpoint?.let { " url=$it" } ?: "") +
                        (http?.let { " code=${it.code()}" } ?: "")
                CrashReportingHelper.addBreadcrumb("http", msg, "ERROR")
                // Client errors (4xx) are only recorded as breadcrumbs, not reported as exceptions
                if (http != null) {
                    // An HTTP 4xx such as 400 or 404 stays a breadcrumb; a 5xx or any other code
                    // is also sent via captureException.
                    if (http.code() !in 400..499) CrashReportingHelper.captureException(e)
                } else {
                    CrashReportingHelper.captureException(e)
                }
                // resolveError turns the throwable into the request exception whose messageError
                // supplies the failure text below.
                ApiResponse.Error(e.resolveError())
            }
        ) {
            is ApiResponse.Success -> {
                runOnMainThread {
                    listener.onSendConfirmationSuccess(result.items)
                }
            }

            is ApiResponse.Error -> {
                runOnMainThread {
                    // The message joins the English error and English solution with ", ". This
                    // failure callback fires before onWeldariaException, inside the same
                    // main-thread block.
                    listener.onSendConfirmationFailure(
                        ConfirmationFailure.GeneralFailure(
                            result.requestException.messageError.error.english + ", " + result.requestException.messageError.solution.english
                        )
                    )
                    listener.onWeldariaException(result.requestException)
                }
            }
        }
    }
}
