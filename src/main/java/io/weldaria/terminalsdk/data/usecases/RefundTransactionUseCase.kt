/*
 * Sends a refund request to the server and turns the raw JSON reply into listener callbacks and a
 * UI transaction state. Both ids are checked first. Then a `RefundTransaction2` is built with a
 * fresh transaction id and its body is fetched as a string on the IO dispatcher. The reply is
 * sorted into `StatusAwareApiResponse` as a success, as a parse failure that keeps the raw status,
 * or as an error, and each outcome is handled in one `when`. Listener calls and state emissions go
 * through `runOnMainThread`. The returned Boolean is true only when the caller should retry for a
 * PIN.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.data.dto.RefundTransaction2
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.StatusAwareApiResponse
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.extractRawStatus
import io.weldaria.terminalsdk.data.remote.isApprovedStatus
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import retrofit2.HttpException
import java.util.UUID

/**
 * The API service is fetched from `serverSwitcher` on every call, inside the IO block, so it is
 * looked up fresh on each attempt.
 */
class RefundTransactionUseCase constructor(private val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {

    /**
     * Returns true only for a declined response that requires a PIN while `pinRetryCount` is below
     * 3. Every other path returns false, including a null `pinRetryCount`, failures and the case
     * where `onIntermediateRefundResponse` takes over.
     */
    suspend operator fun invoke(
        readerEnvelope: ReaderEnvelope,
        location: Location,
        intentUUID: String,
        refundUUID: String,
        customerReferenceNumber: String? = null,
        refundTransactionListener: RefundTransactionListener,
        isPinRequired: Boolean? = null,
        pinRetryCount: Int? = 0,
        onIntermediateRefundResponse: ((RefundResponse) -> Boolean)? = null
    ): Boolean {
// Validate intentUUID format
        if (!isValidUUID(intentUUID)) {
            // Both UUIDs are checked before any network call, so a malformed id never reaches the
            // server. The listener gets both a failure and a local WeldariaException on the main
            // thread.
            refundTransactionListener.run {
            val errorMessage = "Invalid transaction UUID format, please check the transaction details."
                runOnMainThread {
                    onRefundTransactionFailure(
                        RefundTransactionFailure.GeneralFailure(
                            errorMessage
                        )
                    )
                    onWeldariaException(WeldariaException.local(errorMessage))
                }
                // `run` is inline, so this `return` leaves `invoke` itself. It is not a return
                // from the lambda.
                return false
            }
        }

        // Validate refundUUID format
        if (!isValidUUID(refundUUID)) {
            // The refund id is checked the same way as the intent id, with its own message.
            refundTransactionListener.run {
                val errorMessage = "Invalid refund UUID format, please check the refund details."
                runOnMainThread {
                    onRefundTransactionFailure(
                        RefundTransactionFailure.GeneralFailure(
                            errorMessage
                        )
                    )
                    onWeldariaException(WeldariaException.local(errorMessage))
                }
                return false
            }
        }

        // Generate transactionUUID after all validations pass
        val transactionUUID = UUID.randomUUID().toString()

        // Arguments are passed by position, and several are Strings. Swapping `intentUUID`,
        // `refundUUID` or `transactionUUID` would still compile, so the order must match the
        // `RefundTransaction2` constructor.
        val refundTransaction2 = RefundTransaction2(
            readerEnvelope,
            location,
            intentUUID,
            refundUUID,
            transactionUUID,
            customerReferenceNumber,
            isPinRequired
        )

        val apiResponseRefund: ApiResponse<String> = try {
            // The request and the full read of the body with `string()` both run off the caller's
            // thread.
            val rawBody = withContext(Dispatchers.IO) {
                val api = serverSwitcher.getApiService()
                api.refundTransaction2Raw(refundTransaction2).string()
            }
            ApiResponse.Success(rawBody)
        } catch (e: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation still propagates. Otherwise
            // it would be reported as an API error and turned into a failure callback.
            if (e is CancellationException) throw e
            val httpException = e as? HttpException
            // Only host and encoded path are kept, so query parameters never reach the breadcrumb.
            // It is null for errors that are not HTTP errors.
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
            // For example, an HTTP 503 gives "safeApiCall failed: HttpException url=<host><path>
            // code=503". An `IOException` gives only the class name.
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
            // Client errors (4xx) are only kept as breadcrumbs, everything else is reported
            if (httpException == null || httpException.code() !in 400..499) {
                CrashReportingHelper.captureException(e)
            }
            // `resolveError` supplies the exception whose `messageError` texts later build the
            // failure message.
            ApiResponse.Error(resolveError(e))
        }

        val response: StatusAwareApiResponse<RefundResponse> = when (apiResponseRefund) {
            is ApiResponse.Success<String> -> {
                val rawJson = apiResponseRefund.items
                // The status is read from the raw text before full decoding. If decoding then
                // fails, the outcome can still be told apart by this status.
                val rawStatus = extractRawStatus(rawJson)
                try {
                    val parsed = statusAwareJson.decodeFromString<RefundResponse>(rawJson)
                    StatusAwareApiResponse.Success(
                        item = parsed
                    )
                } catch (e: SerializationException) {
                    // Only serialization errors keep `rawStatus`, and it may be null, which later
                    // shows as "missing".
                    StatusAwareApiResponse.ParseFailure(
                        rawStatus = rawStatus,
                        requestException = ParsingException(e)
                    )
                } catch (e: Throwable) {
                    // Any other decoding error becomes a plain error, and the raw status is
                    // dropped.
                    StatusAwareApiResponse.Error(resolveError(e))
                }
            }

            is ApiResponse.Error ->
                StatusAwareApiResponse.Error(apiResponseRefund.requestException)
        }

        when (response) {
            is StatusAwareApiResponse.Success -> {
                // The status is compared without regard to case. `pinRequired` matters only on a
                // decline, and a decline without it goes on to the completion path below.
                if (response.item.status.equals("declined", ignoreCase = true)) {
                    if (response.item.details.pinRequired) {
                        // For example, a count of 0, 1 or 2 returns true so the caller can ask for
                        // the PIN again. A count of 3 or null ends the refund with a failure.
                        if (pinRetryCount != null && pinRetryCount < 3) {
                            return true
                        } else {
                            val errorMessage = "Pin retry count exceeded, please try again later."
                            runOnMainThread {
                                refundTransactionListener.run {
                                    onRefundTransactionFailure(
                                        RefundTransactionFailure.GeneralFailure(
                                            errorMessage
                                        )
                                    )
                                    onWeldariaException(WeldariaException.local(errorMessage))
                                }
                            }
                            return false
                        }
                    }
                }

                // The hook runs on the current coroutine thread, not the main thread. If it
                // returns true, the listener gets no completion callback and no UI state is
                // emitted.
                if (onIntermediateRefundResponse?.invoke(response.item) == true) {
                    return false
                }

                // Completion is delivered for every parsed response, approved or not. Only the
                // emitted UI state depends on `isApprovedStatus`.
                runOnMainThread {
                    refundTransactionListener.run {
                        onRefundTransactionCompleted(response.item)
                        if (isApprovedStatus(response.item.status)) {
                            UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                        } else {
                            UIStateManager.transactionState.tryEmit(
                                UIStateManager.TransactionState.Error(
                                    Exception("Transaction failed with status: ${response.item.status}")
                                )
                            )
                        }
                    }
                }
            }

            is StatusAwareApiResponse.ParseFailure -> {
                // The listener always gets a failure here, even if the server approved. The UI
                // state follows `rawStatus`, so an approved raw status shows Success next to a
                // failure callback.
                runOnMainThread {
                    val exception = response.requestException
                    val errorMessage =
                        "${exception.messageError.error.english}, ${exception.messageError.solution.english}"
                    refundTransactionListener.run {
                        onRefundTransactionFailure(
                            RefundTransactionFailure.GeneralFailure(
                                errorMessage
                            )
                        )
                        onWeldariaException(exception)
                        if (isApprovedStatus(response.rawStatus)) {
                            UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                        } else {
                            UIStateManager.transactionState.tryEmit(
                                UIStateManager.TransactionState.Error(
                                    Exception("Transaction failed with status: ${response.rawStatus ?: "missing"}")
                                )
                            )
                        }
                    }
                }
            }

            is StatusAwareApiResponse.Error -> {
                // Transport and mapping errors always end in an Error state carrying the same
                // message that the listener receives.
                runOnMainThread {
                    val exception = response.requestException
                    val errorMessage =
                        "${exception.messageError.error.english}, ${exception.messageError.solution.english}"
                    refundTransactionListener.run {
                        onRefundTransactionFailure(
                            RefundTransactionFailure.GeneralFailure(
                                errorMessage
                            )
                        )
                        onWeldariaException(exception)
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                Exception(
                                    errorMessage
                                )
                            )
                        )
                    }
                }
            }
        }
        // Reached after the completion, parse-failure and error branches. None of them asks the
        // caller to retry.
        return false
    }

    /**
     * Valid means `UUID.fromString` accepts the text. Any `IllegalArgumentException` it throws
     * counts as invalid, and other exceptions are not caught.
     */
    private fun isValidUUID(uuid: String): Boolean {
        return try {
            java.util.UUID.fromString(uuid)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }


}
