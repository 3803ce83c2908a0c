/*
 * Sends a reader transaction to the server and turns the reply into listener callbacks, shared UI
 * state, beeps and a boolean. invoke checks the caller's uuid and builds a SendIntent. It fetches
 * the raw JSON on the IO dispatcher, then sorts it into a decoded PurchaseResponse, a parse
 * failure that keeps the raw status, or an error. Each outcome notifies the per-call
 * SendTransactionListener on the main thread, may emit to the shared UIStateManager flow, and
 * sometimes notifies txListener. The result is true only when the server asks for a PIN and fewer
 * than three retries were made, telling the caller to collect a PIN and call again.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.SendIntent
import io.weldaria.terminalsdk.data.dto.Vas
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
import io.weldaria.terminalsdk.utils.Beeper
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.PerformanceStats
import io.weldaria.terminalsdk.utils.runOnMainThread
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import retrofit2.HttpException
import timber.log.Timber

/**
 * serverSwitcher supplies the API service fresh on each call; txListener receives overall outcomes
 * alongside each call's own SendTransactionListener.
 */
internal class SendTransactionUseCase(
    val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
    private val txListener: TransactionResultListener
) {
    /**
     * Returned by the optional intermediate hook. HANDLED and FAILED both make invoke return false
     * before any completion callback, beep or UI state, while FINALIZE, like having no hook at
     * all, continues to the normal completion path.
     */
    enum class IntermediatePurchaseResponseAction {
        FINALIZE,
        HANDLED,
        FAILED
    }

    /**
     * Returns false for every outcome except a PIN request with pinRetryCount below 3. The default
     * 0 means a first call that hits a PIN request returns true, while a null count skips the
     * retry check entirely and carries on to completion.
     */
    suspend operator fun invoke(
        readerEnvelope: ReaderEnvelope,
        location: Location,
        uuid: String,
        customerReferenceNumber: String? = null,
        surchargeAmount: Long? = null,
        taxPercentage: Long? = null,
        sendTransactionListener: SendTransactionListener,
        afterPin: Boolean,
        isPinRequired: Boolean? = null,
        pinRetryCount: Int? = 0,
        onIntermediatePurchaseResponse: ((PurchaseResponse) -> IntermediatePurchaseResponseAction)? = null,
        isRunSound: Boolean = true,
        emitUiState: Boolean = true,
        vas: Vas? = null,
        withTokenization: Boolean = false
    ): Boolean {
        // The start time is written before validation, so a rejected uuid still overwrites it but
        // never sets an end time.
        PerformanceStats.transactionStartTime = System.currentTimeMillis()
        try {
            // The parsed value is discarded; this only rejects strings that UUID.fromString cannot
            // parse.
            UUID.fromString(uuid)
        } catch (e: IllegalArgumentException) {
            // Invalid input is reported only to the per-call listener and UI state; txListener is
            // not told, and no beep plays.
            runOnMainThread {
                sendTransactionListener.onSendTransactionFailure(
                    SendTransactionFailure.TransactionFailure(
                        "Invalid UUID format, please check the transaction details."
                    )
                )

                sendTransactionListener.onWeldariaException(
                    WeldariaException.local("Invalid UUID format, please check the transaction details.")
                )
                if (emitUiState) {
                    UIStateManager.transactionState.tryEmit(
                        UIStateManager.TransactionState.Error(
                            Exception("Invalid UUID format, please check the transaction details.")
                        )
                    )
                }
            }
            return false
        }

        // The eighth argument is a new random UUID on every call, so a repeated call after a PIN
        // prompt sends a different one while the caller's uuid stays the same.
        val intent =
            SendIntent(
                readerEnvelope,
                location,
                uuid,
                customerReferenceNumber,
                surchargeAmount,
                taxPercentage,
                isPinRequired,
                UUID.randomUUID().toString(),
                vas,
                withTokenization
            )
        val response =
            try {
                val raw =
                    withContext(Dispatchers.IO) {
                        // Both the request and reading the whole body into a string happen off the
                        // main thread.
                        serverSwitcher.getApiService().sendTransaction2Raw(intent).string()
                    }
                ApiResponse.Success(raw)
            } catch (e: Throwable) {
                // Failures that are not HTTP errors, such as connection problems, leave
                // httpException null, so the breadcrumb carries only the exception class name.
                val httpException = e as? HttpException
                val url =
                    httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
                val message =
                    buildString {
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
                // Client errors (4xx) are only recorded as breadcrumbs, everything else is captured
                if (httpException == null || httpException.code() !in 400..499) {
                    CrashReportingHelper.captureException(e)
                }
                // resolveError turns any throwable into the request exception whose English error
                // and solution texts are read further down.
                ApiResponse.Error(resolveError(e))
            }

        val statusAware =
            when (response) {
                is ApiResponse.Success -> {
                    val raw = response.items
                    // The status is pulled from the raw text before decoding so it is still
                    // available if decoding fails.
                    val rawStatus = extractRawStatus(raw)
                    try {
                        StatusAwareApiResponse.Success(
                            statusAwareJson.decodeFromString<PurchaseResponse>(raw)
                        )
                    } catch (e: SerializationException) {
                        // Only serialization errors keep the raw status; any other decoding error
                        // becomes a plain Error with no status.
                        StatusAwareApiResponse.ParseFailure(rawStatus, ParsingException(e))
                    } catch (e: Throwable) {
                        StatusAwareApiResponse.Error(resolveError(e))
                    }
                }

                is ApiResponse.Error -> {
                    StatusAwareApiResponse.Error(response.requestException)
                }
            }

        when (statusAware) {
            is StatusAwareApiResponse.Success -> {
                PerformanceStats.transactionEndTime = System.currentTimeMillis()
                // The PIN check runs before the hook and callbacks. For example, a count of 2
                // returns true, a count of 3 reports failure and returns false, and null falls
                // through as if no PIN were needed.
                if (statusAware.item.details.pinRequired) {
                    Timber.d("Transaction requires PIN, afterPin: ${afterPin}")
                    if (pinRetryCount != null) {
                        if (pinRetryCount < 3) {
                            Timber.d("Pin retry count is less than 3, returning true to ask for pin")
                            return true
                        } else {
                            Timber.d("Pin retry count is 3 or more, returning false to not ask for pin")
                            // When retries are exhausted, no UI state is emitted, no beep plays
                            // and txListener is not notified.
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
                            return false
                        }
                    }
                }

                // The hook runs in the caller's coroutine context, not on the main thread, after
                // the end timestamp is set.
                val action = onIntermediatePurchaseResponse?.invoke(statusAware.item)
                if (action == IntermediatePurchaseResponseAction.HANDLED || action == IntermediatePurchaseResponseAction.FAILED) {
                    return false
                }

                // The completion callback fires for every decoded response, whatever its status.
                // Only the exact string "approved" gives the single beep and Success state.
                runOnMainThread {
                    sendTransactionListener.onSendTransactionCompleted(statusAware.item)

                    if (statusAware.item.status == "approved") {
                        if (isRunSound) playBeep()
                        if (emitUiState) {
                            UIStateManager.transactionState.tryEmit(
                                UIStateManager.TransactionState.Success
                            )
                        }
                    } else {
                        if (isRunSound) playDoubleBeep()
                        if (emitUiState) {
                            UIStateManager.transactionState.tryEmit(
                                UIStateManager.TransactionState.Error(
                                    Exception("Transaction failed with status: ${statusAware.item.status}")
                                )
                            )
                        }
                    }
                }
                // txListener counts any decoded response as success, including declined statuses,
                // and is called outside the main thread.
                txListener.onTransactionSuccess()
                return false
            }

            is StatusAwareApiResponse.ParseFailure -> {
                PerformanceStats.transactionEndTime = System.currentTimeMillis()
                // The callback message joins the English error and solution texts with ", ".
                val errorMessage =
                    statusAware.requestException.messageError.error.english +
                            ", " +
                            statusAware.requestException.messageError.solution.english

                // An approved raw status that failed to decode still shows Success in the UI and
                // reports success to txListener, yet the per-call listener receives failure
                // callbacks carrying the parse error.
                if (isApprovedStatus(statusAware.rawStatus)) {
                    Timber.d("Serialization error with approved status, emitting success state")
                    // The beep is played before the main-thread block is posted, not inside it.
                    if (isRunSound) playBeep()
                    runOnMainThread {
                        if (emitUiState) {
                            UIStateManager.transactionState.tryEmit(
                                UIStateManager.TransactionState.Success
                            )
                        }
                        sendTransactionListener.onSendTransactionFailure(
                            SendTransactionFailure.TransactionFailure(errorMessage)
                        )
                        sendTransactionListener.onWeldariaException(statusAware.requestException)
                    }
                    txListener.onTransactionSuccess()
                    return false
                }

                // A reply without a status gives "Transaction failed with status: missing".
                val failureStatus = statusAware.rawStatus ?: "missing"
                val failureException = Exception("Transaction failed with status: $failureStatus")
                if (isRunSound) playDoubleBeep()
                runOnMainThread {
                    sendTransactionListener.onSendTransactionFailure(
                        SendTransactionFailure.TransactionFailure(errorMessage)
                    )
                    sendTransactionListener.onWeldariaException(statusAware.requestException)
                    if (emitUiState) {
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                failureException
                            )
                        )
                    }
                }
                // txListener receives the same exception as the UI error state, not the joined
                // error and solution message.
                txListener.onWeldariaException(statusAware.requestException)
                txListener.onTransactionError(failureException)
                return false
            }

            is StatusAwareApiResponse.Error -> {
                PerformanceStats.transactionEndTime = System.currentTimeMillis()
                val errorMessage =
                    statusAware.requestException.messageError.error.english +
                            ", " +
                            statusAware.requestException.messageError.solution.english
                // Transport and decoding errors always get the double beep when sound is on.
                if (isRunSound) playDoubleBeep()
                runOnMainThread {
                    sendTransactionListener.onSendTransactionFailure(
                        SendTransactionFailure.TransactionFailure(errorMessage)
                    )
                    sendTransactionListener.onWeldariaException(statusAware.requestException)
                    if (emitUiState) {
                        // The UI state shows only the English error text, while the callbacks and
                        // txListener receive error plus solution.
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                Exception(statusAware.requestException.messageError.error.english)
                            )
                        )
                    }
                }

                txListener.onWeldariaException(statusAware.requestException)
                txListener.onTransactionError(Exception(errorMessage))
                return false
            }
        }
    }

    // Rewinds and plays the preloaded tracks; playback failures are ignored
    private fun playBeep() {
        // Any exception thrown while stopping, rewinding or playing is caught and dropped, so
        // sound problems never affect the transaction result.
        runCatching {
            Beeper.beep.apply {
                // Stopping before resetting the head to 0 makes repeated calls restart the sound
                // from the beginning rather than continue from where it stopped.
                stop()
                playbackHeadPosition = 0
                play()
            }
        }
    }

    /**
     * Same stop, rewind and play sequence as playBeep, applied to the double-beep track used for
     * declines and errors.
     */
    private fun playDoubleBeep() {
        runCatching {
            Beeper.doubleBeepTrack.apply {
                stop()
                playbackHeadPosition = 0
                play()
            }
        }
    }
}
