/*
 * Runs a refund that needs no card tap. It checks that both ids parse as UUIDs, sends the request
 * on the IO dispatcher and reads the reply as raw text. It then decodes that text into a
 * RefundResponse and reports one of three outcomes to the listener and to the shared
 * UIStateManager transaction state. All listener and UI updates run inside runOnMainThread, after
 * the network and decode work has finished.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.data.dto.RefundWithoutTap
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
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import retrofit2.HttpException

/**
 * The API service is fetched from serverSwitcher on each call rather than held, so a server switch
 * takes effect on the next refund.
 */
class RefundWithoutTapUseCase(internal val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {
    suspend operator fun invoke(
        location: Location,
        intentUUID: String,
        refundUUID: String,
        customerReferenceNumber: String? = null,
        amount: Long? = null,
        refundTransactionListener: RefundTransactionListener //UI Listener
    ) {
        // Validate UUIDs
        if (!isValidUUID(intentUUID)) {
            // A malformed id reports both a failure and a WeldariaException, then returns before
            // any network call is made.
            runOnMainThread {
                refundTransactionListener.onRefundTransactionFailure(RefundTransactionFailure.GeneralFailure("Invalid transaction UUID format, please check the transaction details."))
                refundTransactionListener.onWeldariaException(WeldariaException.local("Invalid transaction UUID format, please check the transaction details."))
            }
            return
        }
        // This runs only after the transaction id has passed, so a call with two bad ids reports
        // just the transaction id error.
        if (!isValidUUID(refundUUID)) {
            runOnMainThread {
                refundTransactionListener.onRefundTransactionFailure(RefundTransactionFailure.GeneralFailure("Invalid refund UUID format, please check the refund details."))
                refundTransactionListener.onWeldariaException(WeldariaException.local("Invalid refund UUID format, please check the refund details."))
            }
            return
        }

        // A new request id is made on every invocation, so retrying with the same intent and
        // refund ids still sends a distinct request id.
        val requestUUID = UUID.randomUUID().toString()
        val refundRequest = RefundWithoutTap(
            location,
            intentUUID,
            refundUUID,
            requestUUID,
            amount,
            customerReferenceNumber
        )

        // Status-aware path: keeps the raw HTTP body so a downstream parse failure can
        // still infer success/failure from the raw transaction status.
        val rawResponse: ApiResponse<String> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    // getApiService runs inside the IO context, so whatever work it does stays off
                    // the caller's thread.
                    val service = serverSwitcher.getApiService()
                    service.refundWithoutTapRaw(refundRequest).string()
                }
            )
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only host and encoded path are kept, so any query string stays out of the
            // breadcrumb.
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
            // For an HTTP 404 the breadcrumb reads "safeApiCall failed: HttpException
            // url=<host/path> code=404". A non-HTTP error gets only the class name.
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
            if (httpException == null || httpException.code() !in 400..499) {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }
        val result: StatusAwareApiResponse<RefundResponse> = when (rawResponse) {
            is ApiResponse.Error -> StatusAwareApiResponse.Error(rawResponse.requestException)
            is ApiResponse.Success -> {
                val rawJson = rawResponse.items
                // The status is pulled before decoding so a ParseFailure can still carry it when
                // the full model fails to decode.
                val rawStatus = extractRawStatus(rawJson)
                try {
                    StatusAwareApiResponse.Success(statusAwareJson.decodeFromString<RefundResponse>(rawJson))
                } catch (e: SerializationException) {
                    // Only SerializationException becomes a ParseFailure keeping the raw status.
                    // Any other decode error is turned into a plain Error by resolveError.
                    StatusAwareApiResponse.ParseFailure(rawStatus, ParsingException(e))
                } catch (e: Throwable) {
                    StatusAwareApiResponse.Error(resolveError(e))
                }
            }
        }


        // The listener always gets one callback path per outcome: completion for Success, or
        // failure plus WeldariaException for both error kinds.
        when (result) {
            is StatusAwareApiResponse.Success -> {
                runOnMainThread {
                    // Completion is reported even for a declined status. Only the UI state
                    // separates approved from not approved.
                    refundTransactionListener.onRefundTransactionCompleted(result.item)
                    when {
                        // Only a status accepted by isApprovedStatus sets UI Success. Any other
                        // status becomes an Error whose message embeds that status.
                        isApprovedStatus(result.item.status) -> UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                        else -> {
                            val status = result.item.status
                            UIStateManager.transactionState.tryEmit(
                                UIStateManager.TransactionState.Error(
                                    Exception("Transaction failed with status: $status")
                                )
                            )
                        }
                    }
                }
            }
            is StatusAwareApiResponse.ParseFailure -> {
                runOnMainThread {
                    // Failure text joins the English error and English solution with ", ".
                    refundTransactionListener.onRefundTransactionFailure(
                        RefundTransactionFailure.GeneralFailure(
                            result.requestException.messageError.error.english + ", " +
                                result.requestException.messageError.solution.english
                        )
                    )
                    refundTransactionListener.onWeldariaException(result.requestException)
                    // Cascade: raw status known ⇒ infer for UI.
                    when {
                        // The listener has already been told this failed, yet the UI may still
                        // show Success if the raw status was approved. A null raw status shows as
                        // "missing".
                        isApprovedStatus(result.rawStatus) -> UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                        else -> UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                Exception("Transaction failed with status: ${result.rawStatus ?: "missing"}")
                            )
                        )
                    }
                }
            }
            is StatusAwareApiResponse.Error -> {
                runOnMainThread {
                    refundTransactionListener.onRefundTransactionFailure(
                        RefundTransactionFailure.GeneralFailure(
                            result.requestException.messageError.error.english + ", " +
                                result.requestException.messageError.solution.english
                        )
                    )
                    refundTransactionListener.onWeldariaException(result.requestException)
                    // The UI error reuses the same joined error and solution text that the
                    // listener got.
                    UIStateManager.transactionState.tryEmit(
                        UIStateManager.TransactionState.Error(
                            Exception(
                                result.requestException.messageError.error.english + ", " +
                                    result.requestException.messageError.solution.english
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Validity rests only on whether UUID.fromString throws IllegalArgumentException. For example,
     * "abc" returns false, and an empty string is rejected the same way.
     */
    private fun isValidUUID(uuid: String): Boolean {
        return try {
            UUID.fromString(uuid)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
