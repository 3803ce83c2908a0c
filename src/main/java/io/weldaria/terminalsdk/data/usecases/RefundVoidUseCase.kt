/*
 * Sends a void request for an existing refund and reports the outcome both to a listener and to
 * the shared UI transaction state. The use case first checks that the refund identifier parses as
 * a UUID. It then posts the request on the IO dispatcher through whichever API service the server
 * switcher currently returns, wrapping either the reply or a mapped error in ApiResponse. Listener
 * callbacks go through runOnMainThread, followed by a Success or Error emission to
 * UIStateManager.transactionState. Network failures leave a crash-reporting breadcrumb and, except
 * for 4xx HTTP errors, are also captured as exceptions.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.softpos.reader_ui.UIStateManager.TransactionState
import io.weldaria.terminalsdk.data.dto.IntentResponseTurkey
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.SendTransactionVoid2
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.RefundVoidListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.util.UUID

class RefundVoidUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {

    suspend operator fun invoke(
        readerEnvelope: ReaderEnvelope,
        location: Location,
        refundUUID: String,
        customerReferenceNumber: String,
        refundVoidListener: RefundVoidListener
        , afterPin: Boolean
    ) {

        // A malformed identifier is rejected before any network call; the listener callbacks go
        // through runOnMainThread, while the Error state is emitted directly from the caller's
        // context.
        if (!isValidUUID(refundUUID)) {

            triggerFailure(refundVoidListener, "Invalid refund UUID format, please check the refund details.")
            UIStateManager.transactionState.tryEmit(TransactionState.Error(Exception("Invalid refund UUID format, please check the refund details.")))
            return
        }

        // Every non-cancellation exception becomes ApiResponse.Error, so the when below only has
        // to handle the two outcomes.
        val response: ApiResponse<IntentResponseTurkey> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    // A fresh random UUID is generated on every call and sent in the request next
                    // to the refund UUID and customer reference number.
                    serverSwitcher.getApiService().refundVoid2(
                        SendTransactionVoid2(
                            readerEnvelope,
                            location,
                            UUID.randomUUID().toString(),
                            refundUUID, customerReferenceNumber
                        )
                    )
                }
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still ends; catching it here would turn a
            // cancelled call into a reported network error.
            if (e is CancellationException) throw e
            val httpException = e as? HttpException
            // Only the host and encoded path are kept, giving a message such as "safeApiCall
            // failed: HttpException url=host/path code=404".
            val url = httpException?.response()?.raw()?.request?.url?.let { "${it.host}${it.encodedPath}" }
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
                // A 503, or an exception with no HTTP response at all, is captured here; a 404
                // only leaves the breadcrumb.
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        when (response) {
            is ApiResponse.Success -> {
                runOnMainThread {
                    refundVoidListener.onRefundVoidCompleted(response.items)
                    // Only the exact string "approved" counts as success; any other status still
                    // reaches onRefundVoidCompleted first, but the UI state becomes Error naming
                    // that status.
                    if (response.items.status == "approved") {
                        UIStateManager.transactionState.tryEmit(TransactionState.Success)
                    } else {
                        UIStateManager.transactionState.tryEmit(
                            TransactionState.Error(
                                Exception("Transaction failed with status: ${response.items.status}")
                            )
                        )
                    }
                }
            }

            is ApiResponse.Error -> {
                runOnMainThread {
                    // The failure text joins the English error and solution with a comma, and the
                    // same exception is then passed unchanged to onWeldariaException.
                    refundVoidListener.onRefundVoidFailure(
                        RefundTransactionFailure.GeneralFailure(
                            "${response.requestException.messageError.error.english}, ${response.requestException.messageError.solution.english}"
                        )
                    )
                    refundVoidListener.onWeldariaException(response.requestException)
                    UIStateManager.transactionState.tryEmit(
                        TransactionState.Error(
                            Exception(response.requestException.messageError.error.english)
                        )
                    )
                }
            }
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException for text it cannot parse, and that exception
     * is mapped to false.
     */
    fun isValidUUID(uuid: String): Boolean {
        return try {
            UUID.fromString(uuid)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /**
     * Reports a locally detected error through both listener callbacks, in the same order used for
     * server errors, with WeldariaException.local carrying the same message.
     */
    private fun triggerFailure(listener: RefundVoidListener, message: String) {
        runOnMainThread {
            listener.onRefundVoidFailure(
                RefundTransactionFailure.GeneralFailure(message)
            )
            listener.onWeldariaException(
                WeldariaException.local(message)
            )
        }
    }
}
