/*
 * Checks that a routing session's intent id is a UUID, sends a routing installments request with a
 * fresh transaction id, and turns the raw response body into one of three outcomes: a parsed
 * response, a parse failure that still carries the raw status, or an error. Each outcome is
 * reported to the caller's SendTransactionListener and to UIStateManager on the main thread, and
 * most outcomes also go to the shared TransactionResultListener. The Boolean result is true only
 * when the server asks for a PIN and fewer than three retries have been used. Every other path
 * returns false. Timing goes into the global PerformanceStats.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.RoutingSession
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.RoutingExecuteRequest
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.StatusAwareApiResponse
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.extractRawStatus
import io.weldaria.terminalsdk.data.remote.isApprovedStatus
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.data.usecases.SendTransactionUseCase.IntermediatePurchaseResponseAction
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.TransactionResultListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.PerformanceStats
import io.weldaria.terminalsdk.utils.runOnMainThread
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import retrofit2.HttpException
import timber.log.Timber

/**
 * Sends the routing installments request for a session and reports the outcome to the listeners.
 */
internal class RoutingInstallmentsUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
    private val txListener: TransactionResultListener
) {

    /**
     * Runs validation, the request, parsing and reporting in order. The pinRetryCount passed in
     * decides whether a PIN request returns true or is reported as a failure.
     */
    suspend operator fun invoke(
        session: RoutingSession,
        selectedAcquirerTerminalId: String,
        customerReferenceNumber: String? = null,
        sendTransactionListener: SendTransactionListener,
        pinRequested: Boolean? = null,
        pinRetryCount: Int = 0,
        numberOfInstallments: Int? = null,
        onIntermediatePurchaseResponse: ((PurchaseResponse) -> IntermediatePurchaseResponseAction)? = null
    ): Boolean {
        // The start time is stored in shared global state. Each branch that runs after the network
        // call writes the matching transactionEndTime.
        PerformanceStats.transactionStartTime = System.currentTimeMillis()

        try {
            // Only the thrown exception matters here, and the parsed value is discarded. An
            // intentId such as "abc" reports a failure and returns false before any request is
            // built.
            UUID.fromString(session.intentId)
        } catch (e: IllegalArgumentException) {
            val msg = "Invalid UUID format, please check the transaction details."
            // The listener callbacks and the UI state emission are all posted together to the main
            // thread.
            runOnMainThread {
                sendTransactionListener.onSendTransactionFailure(SendTransactionFailure.TransactionFailure(msg))
                sendTransactionListener.onWeldariaException(WeldariaException.local(msg))
                UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Error(Exception(msg)))
            }
            return false
        }

        // Each call makes a new transactionId, so repeated calls never share one. An explicit
        // pinRequested wins, so false stays false even if session.pinCaptured. When it is null,
        // the field becomes true when a PIN was captured and stays null otherwise.
        val request = RoutingExecuteRequest(
            intentId = session.intentId,
            transactionId = UUID.randomUUID().toString(),
            envelope = session.envelope,
            location = session.location,
            customerReferenceNumber = customerReferenceNumber,
            pinRequested = pinRequested ?: if (session.pinCaptured) true else null,
            selectedAcquirerTerminalId = selectedAcquirerTerminalId,
            numberOfInstallments = numberOfInstallments
        )

        // Raw body is fetched first; failures are reported as breadcrumbs and, except for 4xx, as crash reports
        val result: ApiResponse<String> = try {
            // The body is read as a plain string on the IO dispatcher. Decoding happens later so
            // that a bad body can be handled apart from a failed call.
            ApiResponse.Success(withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().routingInstallmentsRaw(request).string()
            })
        } catch (e: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation is not turned into an error
            // response.
            if (e is CancellationException) throw e
            val httpException = e as? HttpException
            // Only the host and encoded path are kept, so any query string never reaches the
            // breadcrumb.
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
            val breadcrumb = buildString {
                append("safeApiCall failed: ")
                append(e.javaClass.simpleName)
                if (url != null) {
                    append(" url=").append(url)
                }
                if (httpException != null) {
                    append(" code=").append(httpException.code())
                }
            }
            CrashReportingHelper.addBreadcrumb("http", breadcrumb, "ERROR")
            // For example, a 404 leaves only a breadcrumb, while a 500 or an exception that is not
            // an HttpException is also captured as a crash report.
            if (httpException == null || httpException.code() !in 400..499) {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        // The raw status is kept so an approved transaction can still be recognised when parsing fails
        val parsedResponse: StatusAwareApiResponse<PurchaseResponse> = when (result) {
            is ApiResponse.Success -> {
                val body = result.items
                // The status is pulled from the raw text before decoding, so it is still available
                // if decoding fails.
                val rawStatus = extractRawStatus(body)
                try {
                    StatusAwareApiResponse.Success(statusAwareJson.decodeFromString<PurchaseResponse>(body))
                } catch (e: SerializationException) {
                    // Only serialization problems keep the raw status. Any other throwable becomes
                    // a plain Error with no status.
                    StatusAwareApiResponse.ParseFailure(rawStatus, ParsingException(e))
                } catch (e: Throwable) {
                    StatusAwareApiResponse.Error(resolveError(e))
                }
            }
            is ApiResponse.Error -> StatusAwareApiResponse.Error(result.requestException)
        }

        when (val statusResponse = parsedResponse) {
            is StatusAwareApiResponse.Success -> {
                PerformanceStats.transactionEndTime = System.currentTimeMillis()
                // The PIN check runs before the intermediate callback and before any success
                // reporting. A PIN request therefore never reaches the UI success state or
                // txListener.
                if (statusResponse.item.details.pinRequired) {
                    Timber.tag("RoutingInstallmentsUseCase").d("Routing installments requires PIN, intentId=%s", session.intentId)
                    // With pinRetryCount 0, 1 or 2 the method returns true and reports nothing. At
                    // 3 or more it reports a retry-limit failure to the send listener only.
                    if (pinRetryCount < 3) {
                        return true
                    } else {
                        runOnMainThread {
                            sendTransactionListener.onSendTransactionFailure(SendTransactionFailure.TransactionFailure("Pin retry count exceeded, please try again later."))
                            sendTransactionListener.onWeldariaException(WeldariaException.local("Pin retry count exceeded, please try again later."))
                        }
                        return false
                    }
                }
                // A null callback yields a null action, so reporting continues. HANDLED or FAILED
                // stops here and skips every listener and UI update below.
                val action = onIntermediatePurchaseResponse?.invoke(statusResponse.item)
                if (action == IntermediatePurchaseResponseAction.HANDLED ||
                    action == IntermediatePurchaseResponseAction.FAILED) {
                    return false
                }

                runOnMainThread {
                    // The status must equal "approved" exactly, in lowercase. Any other status
                    // emits a UI error but still calls onSendTransactionCompleted and
                    // txListener.onTransactionSuccess.
                    if (statusResponse.item.status == "approved") {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                    } else {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Error(Exception("Transaction failed with status: ${statusResponse.item.status}")))
                    }
                    sendTransactionListener.onSendTransactionCompleted(statusResponse.item)
                }
                // This call runs on the coroutine's current context, not inside the main-thread
                // block, so it can run before the posted UI updates.
                txListener.onTransactionSuccess()
                return false
            }
            is StatusAwareApiResponse.ParseFailure -> {
                PerformanceStats.transactionEndTime = System.currentTimeMillis()
                // The message joins the English error text and the English solution text with a
                // comma.
                val errorMessage = statusResponse.requestException.messageError.error.english + ", " + statusResponse.requestException.messageError.solution.english
                // When the raw status counts as approved, the UI and txListener report success,
                // yet the send listener still gets a failure carrying the parse error.
                if (isApprovedStatus(statusResponse.rawStatus)) {
                    runOnMainThread {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                        sendTransactionListener.onSendTransactionFailure(SendTransactionFailure.TransactionFailure(errorMessage))
                        sendTransactionListener.onWeldariaException(statusResponse.requestException)
                    }
                    txListener.onTransactionSuccess()
                    return false
                }

                // A null raw status shows up in the message as "missing".
                val error = Exception("Transaction failed with status: ${statusResponse.rawStatus ?: "missing"}")
                runOnMainThread {
                    UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Error(error))
                    sendTransactionListener.onSendTransactionFailure(SendTransactionFailure.TransactionFailure(errorMessage))
                    sendTransactionListener.onWeldariaException(statusResponse.requestException)
                }
                txListener.onWeldariaException(statusResponse.requestException)
                txListener.onTransactionError(error)
                return false
            }
            is StatusAwareApiResponse.Error -> {
                PerformanceStats.transactionEndTime = System.currentTimeMillis()
                val errorMessage = statusResponse.requestException.messageError.error.english + ", " + statusResponse.requestException.messageError.solution.english
                runOnMainThread {
                    // The UI error carries only the English error text, while the listeners below
                    // get the combined error and solution message.
                    UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Error(Exception(statusResponse.requestException.messageError.error.english)))
                    sendTransactionListener.onSendTransactionFailure(SendTransactionFailure.TransactionFailure(errorMessage))
                    sendTransactionListener.onWeldariaException(statusResponse.requestException)
                }
                txListener.onWeldariaException(statusResponse.requestException)
                txListener.onTransactionError(Exception(errorMessage))
                return false
            }
        }
    }

}
