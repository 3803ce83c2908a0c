/*
 * Voids an earlier purchase intent: the original intent id is checked as a UUID, a void request
 * wrapping the reader envelope and location is sent through the API service from the server
 * switcher, and the outcome is passed to the listener. Listener callbacks and the emission of the
 * shared transaction state run through runOnMainThread, after the network call has finished on the
 * IO dispatcher. A failed call is turned into an error response rather than propagated, except for
 * coroutine cancellation.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.IntentResponseTurkey
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.SendTransactionVoid2
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.SendPurchaseVoidListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.util.UUID

/**
 * The API service is fetched from the switcher anew on each invocation rather than held by the use
 * case.
 */
class SendPurchaseVoidUseCase(internal val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {
    /**
     * uuid is the id of the intent being voided; it is sent as originalIntentID, while the request
     * itself gets a fresh random id.
     */
    suspend operator fun invoke(
        readerEnvelope: ReaderEnvelope,
        location: Location,
        uuid: String,
        customerReferenceNumber: String? = null,
        sendPurchaseVoidListener: SendPurchaseVoidListener,
        afterPin: Boolean,
    ): Boolean {

        // Validate the UUID format
        try {
            // Only parseability matters; the parsed value is discarded and the original string is
            // sent unchanged, so an upper-case id is accepted but not normalized.
            UUID.fromString(uuid)
        } catch (_: IllegalArgumentException) {
            val errorMessage = "Invalid UUID format, please check the transaction details."
            // The failure is reported twice, first as a transaction failure and then as a
            // WeldariaException.
            runOnMainThread {
                sendPurchaseVoidListener.onSendPurchaseVoidFailure(
                    SendTransactionFailure.TransactionFailure(
                        errorMessage
                    )
                )

                sendPurchaseVoidListener.onWeldariaException(WeldariaException.local(errorMessage))

            }
            // Nothing is sent to the server and no transaction state is emitted on this path.
            return false
        }

        // Run the request on the IO dispatcher; failures are logged and resolved into an error response
        val result: ApiResponse<IntentResponseTurkey> = try {
            ApiResponse.Success(withContext(Dispatchers.IO) {
                val api = serverSwitcher.getApiService()
                // A new random id per call means a repeated void is sent as a distinct request.
                val voidRequest = SendTransactionVoid2(
                    envelope = readerEnvelope,
                    location = location,
                    id = UUID.randomUUID().toString(),
                    originalIntentID = uuid,
                    customerReferenceNumber = customerReferenceNumber
                )
                api.transactionVoid2(
                    voidRequest
                )
            })
        } catch (e: Throwable) {
            // Cancellation is rethrown so that cancelling the calling coroutine is not reported to
            // the listener as a void failure.
            if (e is CancellationException) throw e
            val httpException = e as? HttpException
            // Keeps only host and encoded path, so query parameters stay out of the breadcrumb;
            // for example a request to api.example.com/void?x=1 is logged as api.example.com/void.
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
            if (httpException == null || httpException.code() !in 400 until 500) {
                // So a 404 is only left as a breadcrumb, while a 500, a timeout or any non-HTTP
                // throwable is also captured.
                CrashReportingHelper.captureException(e)
            }
            // resolveError turns the throwable into the request exception whose English messages
            // the error branch reads.
            ApiResponse.Error(resolveError(e))
        }

        when (result) {
            is ApiResponse.Success -> {
                runOnMainThread {

                    sendPurchaseVoidListener.onSendPurchaseVoidCompleted(result.items)
                    // Only the exact status string approved counts as success; any other status,
                    // although the listener already received the response as completed, drives the
                    // shared state to Error with that status in its message.
                    if (result.items.status == "approved") {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                    } else {

                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                Exception("Transaction failed with status: ${result.items.status}")
                            )
                        )
                    }
                }
            }

            is ApiResponse.Error -> {
                runOnMainThread {
                    // The failure text joins the English error and the English solution with a
                    // comma, while the emitted state carries only the English error.
                    sendPurchaseVoidListener.onSendPurchaseVoidFailure(
                        SendTransactionFailure.TransactionFailure(
                            "${result.requestException.messageError.error.english}, ${result.requestException.messageError.solution.english}"
                        )
                    )
                    sendPurchaseVoidListener.onWeldariaException(result.requestException)

                    UIStateManager.transactionState.tryEmit(
                        UIStateManager.TransactionState.Error(
                            Exception(result.requestException.messageError.error.english)
                        )
                    )
                }
            }
        }

        return false

    }
}
