/*
 * Opens a refund with the transaction service and reports the outcome through a listener and the
 * shared UI transaction state. The intent id is checked as a UUID, then wrapped in a SendIntent
 * with a fresh internal id and posted on the IO dispatcher through the API that the ServerSwitcher
 * currently returns. The body is read as a raw string and decoded in a second step, so a status
 * can still be pulled out when decoding fails. The Boolean result is true only when a PIN-required
 * decline should be retried by the caller.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.data.dto.SendIntent
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.StatusAwareApiResponse
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.extractRawStatus
import io.weldaria.terminalsdk.data.remote.isApprovedStatus
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.listeners.OpenRefundListener
import io.weldaria.terminalsdk.listeners.failures.OpenRefundFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.runOnMainThread
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import retrofit2.HttpException

/**
 * Holds only the server switcher; the API service is fetched again on every invocation.
 */
internal class OpenRefundUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {
    /**
     * Returns true only when the decoded status is "declined", details.pinRequired is set and
     * pinRetryCount is non-null and below 3; every other path returns false. With the default
     * pinRetryCount of 0, the first PIN-required decline returns true, while a null count never
     * asks for a retry.
     */
    suspend operator fun invoke(
        readerEnvelope: ReaderEnvelope, location: Location,
        intentUUID: String,
        customerReferenceNumber: String,
        openRefundListener: OpenRefundListener,
        isPinRequired: Boolean? = null,
        pinRetryCount: Int? = 0,
        onIntermediateRefundResponse: ((RefundResponse) -> Boolean)? = null
    ): Boolean {
        try {
            // The parsed UUID is discarded; parsing only validates, and the original string is
            // sent as the intent id.
            UUID.fromString(intentUUID)
        } catch (e: IllegalArgumentException) {
            // The listener callbacks run through runOnMainThread, but the UI state emission below
            // runs on the current thread.
            runOnMainThread {
                openRefundListener.onOpenRefundFailure(OpenRefundFailure.GeneralFailure("Invalid refund UUID format, please check the refund details."))
                openRefundListener.onWeldariaException(WeldariaException.local("Invalid refund UUID format, please check the refund details."))
            }
            UIStateManager.transactionState.tryEmit(
                UIStateManager.TransactionState.Error(
                    Exception("Invalid refund UUID format, please check the refund details.")
                )
            )
            // Returning here means a malformed id never reaches the network.
            return false
        }
        // internalID is a new random UUID on each call, so repeated calls with the same intentUUID
        // carry different internal ids.
        val refundRequest = SendIntent(
            envelope = readerEnvelope,
            location = location,
            id = intentUUID,
            customerReferenceNumber = customerReferenceNumber,
            pinRequested = isPinRequired,
            internalID = UUID.randomUUID().toString()
        )

        // The body is kept as a raw string instead of a typed result, so a decoding failure can be
        // told apart from a transport failure.
        val rawResponse: ApiResponse<String> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    val api = serverSwitcher.getApiService()
                    // string() reads the whole response body while still inside the IO context.
                    api.openRefundRaw(refundRequest).string()
                }
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation propagates instead of being
            // turned into an API error.
            throw e
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only the host and encoded path go into the breadcrumb; the query string is left out.
            val url = httpException?.response()?.raw()?.request?.url?.let { "${it.host}${it.encodedPath}" }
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
            // Client errors (4xx) are not reported as crashes
            if (httpException == null || httpException.code() !in 400..499) {
                // For example, a 404 leaves only a breadcrumb, while a 503 or a non-HTTP failure
                // such as a connection error is also captured.
                CrashReportingHelper.captureException(e)
            }
            // resolveError gives the request exception whose English error and solution texts
            // become the failure message below.
            ApiResponse.Error(resolveError(e))
        }

        when (rawResponse) {
            is ApiResponse.Error -> {
                runOnMainThread {
                    openRefundListener.onOpenRefundFailure(
                        OpenRefundFailure.GeneralFailure(
                            "${rawResponse.requestException.messageError.error.english}, ${rawResponse.requestException.messageError.solution.english}"
                        )
                    )
                    // The listener first gets a failure built from the English texts, then the
                    // exception itself.
                    openRefundListener.onWeldariaException(rawResponse.requestException)
                    UIStateManager.transactionState.tryEmit(
                        UIStateManager.TransactionState.Error(
                            Exception(
                                "${rawResponse.requestException.messageError.error.english}, ${rawResponse.requestException.messageError.solution.english}"
                            )
                        )
                    )
                }
                return false
            }
            is ApiResponse.Success -> {
                // The status is extracted from the raw text before decoding, so it survives even
                // when the body does not match RefundResponse.
                val rawStatus = extractRawStatus(rawResponse.items)
                val decoded: StatusAwareApiResponse<RefundResponse> = try {
                    StatusAwareApiResponse.Success(statusAwareJson.decodeFromString<RefundResponse>(rawResponse.items))
                } catch (e: SerializationException) {
                    // Only serialization failures become ParseFailure with the raw status; any
                    // other throwable from decoding becomes a plain Error.
                    StatusAwareApiResponse.ParseFailure(rawStatus, ParsingException(e))
                } catch (e: Throwable) {
                    StatusAwareApiResponse.Error(resolveError(e))
                }
                when (val statusAware = decoded) {
                    is StatusAwareApiResponse.Error -> {
                        runOnMainThread {
                            openRefundListener.onOpenRefundFailure(
                                OpenRefundFailure.GeneralFailure(
                                    "${statusAware.requestException.messageError.error.english}, ${statusAware.requestException.messageError.solution.english}"
                                )
                            )
                            openRefundListener.onWeldariaException(statusAware.requestException)
                            UIStateManager.transactionState.tryEmit(
                                UIStateManager.TransactionState.Error(
                                    Exception(
                                        "${statusAware.requestException.messageError.error.english}, ${statusAware.requestException.messageError.solution.english}"
                                    )
                                )
                            )
                        }
                        return false
                    }
                    is StatusAwareApiResponse.ParseFailure -> {
                        val exception = statusAware.requestException
                        runOnMainThread {
                            openRefundListener.onOpenRefundFailure(
                                OpenRefundFailure.GeneralFailure(
                                    "${exception.messageError.error.english}, ${exception.messageError.solution.english}"
                                )
                            )
                            openRefundListener.onWeldariaException(exception)
                            // The listener is told of a failure, yet the UI state may still show
                            // Success when the raw status counts as approved, for example when the
                            // server approved but the body could not be decoded.
                            UIStateManager.transactionState.tryEmit(
                                if (isApprovedStatus(statusAware.rawStatus)) {
                                    UIStateManager.TransactionState.Success
                                } else {
                                    UIStateManager.TransactionState.Error(
                                        Exception("Transaction failed with status: ${statusAware.rawStatus ?: "missing"}")
                                    )
                                }
                            )
                        }
                        return false
                    }
                    is StatusAwareApiResponse.Success -> {
                        val refundResponse = statusAware.item
                        // The comparison ignores case, so "Declined" and "DECLINED" both match.
                        if (
                            refundResponse.status.equals("declined", true) &&
                            refundResponse.details.pinRequired
                        ) {
                            // Ask the caller to retry while retries remain
                            if (pinRetryCount != null && pinRetryCount < 3) {
                                // For example, a count of 2 returns true, while a count of 3 falls
                                // through to the failure below.
                                return true
                            }
                            // In this branch only the listener is notified; no UI transaction
                            // state is emitted.
                            runOnMainThread {
                                openRefundListener.onOpenRefundFailure(
                                    OpenRefundFailure.GeneralFailure("Pin retry count exceeded, please try again later.")
                                )
                                openRefundListener.onWeldariaException(
                                    WeldariaException.local("Pin retry count exceeded, please try again later.")
                                )
                            }
                            return false
                        }
                        // A callback that returns true consumes the response, so there is no
                        // completion callback and no UI state emission, and the call returns
                        // false.
                        if (onIntermediateRefundResponse?.invoke(refundResponse) == true) {
                            return false
                        }
                        runOnMainThread {
                            // Completion is reported for any status; only the UI state tells
                            // approved from not approved.
                            openRefundListener.onOpenRefundCompleted(refundResponse)
                            UIStateManager.transactionState.tryEmit(
                                if (isApprovedStatus(refundResponse.status)) {
                                    UIStateManager.TransactionState.Success
                                } else {
                                    UIStateManager.TransactionState.Error(
                                        Exception("Transaction failed with status: ${refundResponse.status}")
                                    )
                                }
                            )
                        }
                        // Here false means no retry is needed, not that the refund failed.
                        return false
                    }
                }
            }
        }
    }
}
