/*
 * Runs the routing execute step of a transaction for a RoutingSession. It checks the session's
 * intent id, posts a request built from the session to the transaction service, and decodes the
 * raw JSON reply into a PurchaseResponse. Each outcome is reported to up to three places: the
 * caller's SendTransactionListener (on the main thread), the shared UIStateManager transaction
 * state flow, and the injected TransactionResultListener. The return value is true only when the
 * server asks for a PIN and retries remain; every other path returns false.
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
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.TransactionResultListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.PerformanceStats
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import retrofit2.HttpException
import timber.log.Timber
import java.util.UUID

/**
 * Holds no state between calls. The API service is fetched from the ServerSwitcher on each call,
 * and txListener receives final success or error for decoded and transport outcomes.
 */
internal class RoutingExecuteUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
    private val txListener: TransactionResultListener
) {

    /**
     * Callers loop on this: when it returns true, they collect a PIN and call again with
     * pinRetryCount increased. A null pinRequested defers to the session, and the optional hook
     * may take over a decoded response before the listeners run.
     */
    suspend operator fun invoke(
        session: RoutingSession,
        selectedAcquirerTerminalId: String,
        customerReferenceNumber: String? = null,
        sendTransactionListener: SendTransactionListener,
        pinRequested: Boolean? = null,
        pinRetryCount: Int = 0,
        numberOfInstallments: Int? = null,
        onIntermediatePurchaseResponse: ((PurchaseResponse) -> SendTransactionUseCase.IntermediatePurchaseResponseAction)? = null
    ): Boolean {
        // The start time is stamped before validation. The invalid-UUID return below leaves
        // transactionEndTime unchanged, while every branch that reaches the server stamps it.
        PerformanceStats.transactionStartTime = System.currentTimeMillis()

        try {
            // This call is used only as a format check and its parsed value is discarded. A
            // malformed id throws IllegalArgumentException.
            UUID.fromString(session.intentId)
        } catch (e: IllegalArgumentException) {
            runOnMainThread {
                sendTransactionListener.onSendTransactionFailure(
                    SendTransactionFailure.TransactionFailure("Invalid UUID format, please check the transaction details.")
                )
                sendTransactionListener.onWeldariaException(
                    WeldariaException.local("Invalid UUID format, please check the transaction details.")
                )
                UIStateManager.transactionState.tryEmit(
                    UIStateManager.TransactionState.Error(Exception("Invalid UUID format, please check the transaction details."))
                )
            }
            // Returns false without contacting the server. In this branch txListener is not
            // notified; only the caller's listener and the UI state are.
            return false
        }

        // A new random transactionId is generated on every call, so each PIN retry sends a
        // different id under the same intentId. For pinRequested, an explicit argument wins.
        // Otherwise a session pinCaptured of true gives true and false gives null, because takeIf
        // drops the false value.
        val request = RoutingExecuteRequest(
            intentId = session.intentId,
            transactionId = UUID.randomUUID().toString(),
            envelope = session.envelope,
            location = session.location,
            customerReferenceNumber = customerReferenceNumber,
            pinRequested = pinRequested ?: session.pinCaptured.takeIf { it }, // fall back to the session's captured PIN
            selectedAcquirerTerminalId = selectedAcquirerTerminalId,
            numberOfInstallments = numberOfInstallments
        )

        // The body is read as a raw string on the IO dispatcher rather than as a typed object.
        // That way the status can still be pulled out later if typed decoding fails.
        val response: ApiResponse<String> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    serverSwitcher.getApiService().routingExecuteRaw(request).string()
                }
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so that a cancelled coroutine stops here and is not turned
            // into an ApiResponse.Error.
            if (e is CancellationException) throw e
            val httpException = e as? HttpException
            // Only the host and encoded path go into the breadcrumb, with no scheme or query
            // string. This stays null for non-HTTP failures such as I/O errors.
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
            // Client errors (4xx) are expected and not reported as crashes
            if (httpException == null || httpException.code() !in 400..499) {
                // For example, a 404 is only breadcrumbed, while a 503 or an IOException, where
                // httpException is null, is also captured.
                CrashReportingHelper.captureException(e)
            }
            // resolveError turns the throwable into the exception type whose messageError supplies
            // the English error and solution text used below.
            ApiResponse.Error(resolveError(e))
        }

        return when (response) {
            is ApiResponse.Success -> {
                val rawJson = response.items
                // The status is read from the raw JSON before full decoding, so a ParseFailure can
                // still say whether the server approved.
                val rawStatus = extractRawStatus(rawJson)
                // A SerializationException becomes ParseFailure carrying the raw status. Any other
                // throwable from decoding becomes a plain Error without status.
                val statusAwareResponse: StatusAwareApiResponse<PurchaseResponse> = try {
                    StatusAwareApiResponse.Success(
                        statusAwareJson.decodeFromString<PurchaseResponse>(rawJson)
                    )
                } catch (e: SerializationException) {
                    StatusAwareApiResponse.ParseFailure(rawStatus, ParsingException(e))
                } catch (t: Throwable) {
                    StatusAwareApiResponse.Error(resolveError(t))
                }

                when (statusAwareResponse) {
                    is StatusAwareApiResponse.Success -> {
                        PerformanceStats.transactionEndTime = System.currentTimeMillis()

                        // The PIN check runs before the intermediate hook and before any listener.
                        // A PIN request therefore never reaches onSendTransactionCompleted.
                        if (statusAwareResponse.item.details.pinRequired) {
                            Timber.Forest.tag("RoutingExecuteUseCase")
                                .d("Routing execute requires PIN, intentId=%s", session.intentId)

                            // With pinRetryCount 0, 1 or 2 this returns true and the caller
                            // retries. At 3 or more, the failure below is reported instead. The
                            // end time has already been stamped in both cases.
                            if (pinRetryCount < 3) {
                                return true   // signal that the PIN step should be retried
                            } else {
                                runOnMainThread {
                                    sendTransactionListener.onSendTransactionFailure(
                                        SendTransactionFailure.TransactionFailure(
                                            "Pin retry count exceeded, please try again later."
                                        )
                                    )
                                    sendTransactionListener.onWeldariaException(
                                        WeldariaException.local("Pin retry count exceeded, please try again later.")
                                    )
                                }
                                // In this branch only the caller's listener is told; txListener
                                // and the UI state flow are not.
                                return false
                            }
                        }

                        // Skip the completion callbacks when the hook already handled or failed the response.
                        val intermediateAction =
                            onIntermediatePurchaseResponse?.invoke(statusAwareResponse.item)
                        // A null hook, or any other action it returns, falls through to the normal
                        // completion path.
                        if (intermediateAction == SendTransactionUseCase.IntermediatePurchaseResponseAction.HANDLED
                            ||
                            intermediateAction == SendTransactionUseCase.IntermediatePurchaseResponseAction.FAILED
                        ) {
                            return false
                        }

                        runOnMainThread {
                            sendTransactionListener.onSendTransactionCompleted(statusAwareResponse.item)
                            // This branch compares the decoded status to the exact string
                            // "approved". The parse-failure branch uses isApprovedStatus on the
                            // raw status instead.
                            if (statusAwareResponse.item.status == "approved") {
                                UIStateManager.transactionState.tryEmit(
                                    UIStateManager.TransactionState.Success
                                )
                            } else {
                                UIStateManager.transactionState.tryEmit(
                                    UIStateManager.TransactionState.Error(
                                        Exception("Transaction failed with status: ${statusAwareResponse.item.status}")
                                    )
                                )
                            }
                        }
                        // This is called for every decoded response that reaches this point,
                        // whether or not its status is "approved".
                        txListener.onTransactionSuccess()
                    }

                    is StatusAwareApiResponse.ParseFailure -> {
                        PerformanceStats.transactionEndTime = System.currentTimeMillis()

                        // The message takes the form "<error>, <solution>" in English from the
                        // parsing exception.
                        val message =
                            "${statusAwareResponse.requestException.messageError.error.english}, ${statusAwareResponse.requestException.messageError.solution.english}"

                        // When the raw status counts as approved but the body could not be
                        // decoded, the caller still sees a failure while txListener is told the
                        // transaction succeeded.
                        if (statusAwareResponse.rawStatus.isApprovedStatus()) {
                            runOnMainThread {
                                sendTransactionListener.onSendTransactionFailure(
                                    SendTransactionFailure.TransactionFailure(message)
                                )
                                sendTransactionListener.onWeldariaException(statusAwareResponse.requestException)
                                UIStateManager.transactionState.tryEmit(
                                    UIStateManager.TransactionState.Error(Exception(message))
                                )
                            }
                            txListener.onTransactionSuccess()
                        } else {
                            val transactionStatusError =
                                Exception("Transaction failed with status: ${statusAwareResponse.rawStatus ?: "missing"}")
                            runOnMainThread {
                                sendTransactionListener.onSendTransactionFailure(
                                    SendTransactionFailure.TransactionFailure(message)
                                )
                                sendTransactionListener.onWeldariaException(statusAwareResponse.requestException)
                                UIStateManager.transactionState.tryEmit(
                                    UIStateManager.TransactionState.Error(transactionStatusError)
                                )
                            }
                            txListener.onWeldariaException(statusAwareResponse.requestException)
                            txListener.onTransactionError(transactionStatusError)
                        }
                    }

                    is StatusAwareApiResponse.Error -> {
                        PerformanceStats.transactionEndTime = System.currentTimeMillis()

                        val message =
                            "${statusAwareResponse.requestException.messageError.error.english}, ${statusAwareResponse.requestException.messageError.solution.english}"
                        // The UI error carries only the English error text, while the caller's
                        // failure and txListener's error use the combined error and solution
                        // message.
                        runOnMainThread {
                            sendTransactionListener.onSendTransactionFailure(
                                SendTransactionFailure.TransactionFailure(message)
                            )
                            sendTransactionListener.onWeldariaException(statusAwareResponse.requestException)
                            UIStateManager.transactionState.tryEmit(
                                UIStateManager.TransactionState.Error(Exception(statusAwareResponse.requestException.messageError.error.english))
                            )
                        }
                        txListener.onWeldariaException(statusAwareResponse.requestException)
                        txListener.onTransactionError(Exception(message))
                    }
                }

                // Every decoded outcome that does not ask for a PIN retry returns false here,
                // after the callbacks above have run.
                false
            }

            is ApiResponse.Error -> {
                // Transport failures follow the same reporting order as a decoding Error: the
                // caller's listener and the UI state on the main thread, then txListener.
                PerformanceStats.transactionEndTime = System.currentTimeMillis()

                val message =
                    "${response.requestException.messageError.error.english}, ${response.requestException.messageError.solution.english}"
                runOnMainThread {
                    sendTransactionListener.onSendTransactionFailure(
                        SendTransactionFailure.TransactionFailure(message)
                    )
                    sendTransactionListener.onWeldariaException(response.requestException)
                    UIStateManager.transactionState.tryEmit(
                        UIStateManager.TransactionState.Error(Exception(response.requestException.messageError.error.english))
                    )
                }
                txListener.onWeldariaException(response.requestException)
                txListener.onTransactionError(Exception(message))
                false
            }
        }
    }
}
