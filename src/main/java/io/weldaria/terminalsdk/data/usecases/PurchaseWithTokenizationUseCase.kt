/*
 * Sends a purchase that pays with a stored tokenization id and reports the outcome through a
 * SendTransactionListener and the shared UIStateManager transaction state. The intent UUID and
 * tokenization id are checked first, then a request body is built and posted on the IO dispatcher.
 * The raw response string is decoded into a PurchaseResponse. Network, decode and status outcomes
 * are folded into one StatusAwareApiResponse. Listener calls and UI state emissions happen inside
 * runOnMainThread blocks.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.PurchaseWithTokenization
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.StatusAwareApiResponse
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.extractRawStatus
import io.weldaria.terminalsdk.data.remote.isApprovedStatus
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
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
 * Holds no state between calls besides the ServerSwitcher, which is asked for the API service on
 * each request.
 */
internal class PurchaseWithTokenizationUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {
    /**
     * Ends in exactly one of four outcomes: rejected input, parse failure, decoded success, or
     * error. The listener's completed callback runs only when the body decodes; the other outcomes
     * call onSendTransactionFailure and then onWeldariaException.
     */
    suspend operator fun invoke(
        location: Location?,
        intentUUID: String,
        tokenizationID: String,
        amount: String,
        customerReferenceNumber: String? = null,
        surchargeAmount: Long? = null,
        taxPercentage: Long? = null,
        sendTransactionListener: SendTransactionListener

    ) {
        // Input rejections return before any request is sent and emit no UIStateManager state,
        // unlike the network outcomes below.
        if (!isValidUUID(intentUUID)) {
            runOnMainThread {
                sendTransactionListener.onSendTransactionFailure(
                    SendTransactionFailure.TransactionFailure("Invalid intent UUID format, please check the transaction details.")
                )
                sendTransactionListener.onWeldariaException(
                    WeldariaException.local("Invalid intent UUID format, please check the transaction details.")
                )
            }
            return
        }

        // isBlank rejects both an empty id and one made only of whitespace.
        if (tokenizationID.isBlank()) {
            runOnMainThread {
                sendTransactionListener.onSendTransactionFailure(
                    SendTransactionFailure.TransactionFailure("Tokenization id is required.")
                )
                sendTransactionListener.onWeldariaException(
                    WeldariaException.local("Tokenization id is required.")
                )
            }
            return
        }

        // A new random id is made on each call, so two sends with the same intent UUID carry
        // different internalID values.
        val transactionUUID = UUID.randomUUID().toString()

        val purchaseDTO = PurchaseWithTokenization(
            intentID = intentUUID,
            internalID = transactionUUID,
            tokenizationID = tokenizationID,
            amount = amount,
            location = location,
            customerReferenceNumber = customerReferenceNumber,
            surchargeAmount = surchargeAmount,
            taxPercentage = taxPercentage
        )

        // The body is read as a plain string rather than a typed object, so a status can still be
        // pulled from it when full decoding fails.
        val response: ApiResponse<String> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    val api = serverSwitcher.getApiService()
                    api.purchaseWithTokenizationRaw(purchaseDTO).string()
                }
            )
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only host and encoded path are kept, without scheme or query, for example
            // "api.host/v1/purchase".
            val url = httpException?.response()?.raw()?.request?.url?.let { "${it.host}${it.encodedPath}" }
            // Yields text such as "safeApiCall failed: HttpException url=api.host/v1/purchase
            // code=503", or just the exception class name for non-HTTP failures.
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
                CrashReportingHelper.captureException(e)
            }
            // Every caught throwable, including 4xx responses that skip crash capture, becomes an
            // Error carrying the exception resolveError builds.
            ApiResponse.Error(resolveError(e))
        }

        val statusAwareResponse: StatusAwareApiResponse<PurchaseResponse> = when (response) {
            is ApiResponse.Success -> {
                // The status is read before decoding so that a ParseFailure can still report
                // whether the server approved the payment.
                val rawStatus = extractRawStatus(response.items)
                try {
                    StatusAwareApiResponse.Success(statusAwareJson.decodeFromString<PurchaseResponse>(response.items))
                } catch (e: SerializationException) {
                    // Only serialization problems become ParseFailure; any other decode-time
                    // throwable is treated as a plain error without the raw status.
                    StatusAwareApiResponse.ParseFailure(rawStatus, ParsingException(e))
                } catch (e: Throwable) {
                    StatusAwareApiResponse.Error(resolveError(e))
                }
            }
            is ApiResponse.Error -> StatusAwareApiResponse.Error(response.requestException)
        }

        when (statusAwareResponse) {
            is StatusAwareApiResponse.ParseFailure -> {
                // The message joins the English error text and the English solution text with ",
                // ".
                val errorMessage = "${statusAwareResponse.requestException.messageError.error.english}, ${
                    statusAwareResponse.requestException.messageError.solution.english
                }"
                runOnMainThread {
                    sendTransactionListener.onSendTransactionFailure(
                        SendTransactionFailure.TransactionFailure(errorMessage)
                    )
                    sendTransactionListener.onWeldariaException(
                        statusAwareResponse.requestException
                    )
                    // Even when the body could not be decoded, an approved raw status drives the
                    // UI to Success. The listener has already received a failure, so the two can
                    // disagree. A null status is shown as "missing" in the error text.
                    val approved = statusAwareResponse.rawStatus.isApprovedStatus()
                    if (approved) {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                    } else {
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                Exception("Transaction failed with status: ${statusAwareResponse.rawStatus ?: "missing"}")
                            )
                        )
                    }
                }
            }
            is StatusAwareApiResponse.Success -> {
                // The decoded response goes to the listener first. The UI state then follows the
                // decoded status, so a well-formed but declined response still ends in an Error
                // state.
                runOnMainThread {
                    sendTransactionListener.onSendTransactionCompleted(
                        statusAwareResponse.item
                    )
                    val responseStatus = statusAwareResponse.item.status
                    if (responseStatus.isApprovedStatus()) {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                    } else {
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                Exception("Transaction failed with status: $responseStatus")
                            )
                        )
                    }
                }
            }

            is StatusAwareApiResponse.Error -> {
                // The same "error, solution" text goes both to the listener failure and to the UI
                // Error state's exception message.
                runOnMainThread {
                    sendTransactionListener.onSendTransactionFailure(
                        SendTransactionFailure.TransactionFailure(
                            "${statusAwareResponse.requestException.messageError.error.english}, ${
                                statusAwareResponse.requestException.messageError.solution.english
                            }"
                        )
                    )
                    sendTransactionListener.onWeldariaException(statusAwareResponse.requestException)

                    UIStateManager.transactionState.tryEmit(
                        UIStateManager.TransactionState.Error(
                            Exception(
                                "${statusAwareResponse.requestException.messageError.error.english}, ${
                                    statusAwareResponse.requestException.messageError.solution.english
                                }"
                            )
                        )
                    )
                }
            }


        }
    }

    /**
     * Validity is judged only by whether UUID.fromString throws IllegalArgumentException. The
     * parsed value is discarded.
     */
    private fun isValidUUID(s: String): Boolean {
        return try {
            UUID.fromString(s)
            true
        } catch (_: IllegalArgumentException) {
            false
        }
    }
}
