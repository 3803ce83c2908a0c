/*
 * Sends an installments request built from a reader envelope and reports the outcome to the UI
 * state flow and to two listeners. The call runs in stages: it validates the caller's UUID,
 * fetches the raw response body on the IO dispatcher, and then decodes that body into a
 * status-aware result. Decoding is a separate step so the raw transaction status survives a parse
 * failure. Each result branch records the end time in PerformanceStats and notifies listeners. The
 * Boolean result tells the caller whether to ask for a PIN and call again.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.InstallmentsIntent
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.StatusAwareApiResponse
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.extractRawStatus
import io.weldaria.terminalsdk.data.remote.isApprovedStatus
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.listeners.InstallmentsListener
import io.weldaria.terminalsdk.listeners.TransactionResultListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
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
 * Holds only the API switcher and the transaction listener, so one instance can serve repeated
 * calls, such as a retry after PIN entry.
 */
internal class SendInstallmentsUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
    private val txListener: TransactionResultListener
) {
    /**
     * Returns true only when the server says a PIN is required and pinRetryCount is non-null and
     * below 3. Every other path returns false, including validation failures, errors and completed
     * transactions. afterPin is used only in a log line.
     */
    suspend operator fun invoke(
        readerEnvelope: ReaderEnvelope,
        location: Location,
        uuid: String,
        numberOfInstallments: Int,
        customerReferenceNumber: String,
        installmentsListener: InstallmentsListener,
        afterPin: Boolean,
        isPinRequired: Boolean? = null,
        pinRetryCount: Int? = 0
    ): Boolean {
        // The start time is set before validation. The UUID failure path returns without setting
        // transactionEndTime.
        PerformanceStats.transactionStartTime = System.currentTimeMillis()

        // Validate UUID format
        try {
            // Only the format is checked. A value such as "abc" makes the method report failure,
            // emit an Error UI state and return false, and no request is sent.
            UUID.fromString(uuid)
        } catch (e: IllegalArgumentException) {
            val errorMessage = "Invalid UUID format, please check the transaction details."
            runOnMainThread {
                installmentsListener.onInstallmentsFailure(SendTransactionFailure.TransactionFailure(errorMessage))
                installmentsListener.onWeldariaException(
                    WeldariaException.local(errorMessage)
                )
                // Send error to UIStateManager
                UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Error(Exception(errorMessage)))
            }
            // Returning false here means the caller does not prompt for a PIN.
            return false
        }

        // internalID is a new random UUID on every call, while id stays the caller's uuid. A retry
        // after PIN entry therefore sends the same id with a different internalID.
        val installmentsDto =  InstallmentsIntent(
            envelope = readerEnvelope,
            location = location,
            id = uuid,
            customerReferenceNumber = customerReferenceNumber,
            pinRequested = isPinRequired,
            internalID = UUID.randomUUID().toString(),
            numberOfInstallments = numberOfInstallments
        )

        // Fetch the raw response body on the IO dispatcher; failures are reported and resolved
        val response: ApiResponse<String> = try {
            ApiResponse.Success(withContext(Dispatchers.IO) {
                // The body is read as a plain string rather than a typed object, so the status can
                // later be pulled from it even when full decoding fails.
                serverSwitcher.getApiService().sendInstallmentsRaw(installmentsDto).string()
            })
        } catch (throwable: Throwable) {
            val httpException = throwable as? HttpException
            // The URL keeps only the host and the encoded path, so query parameters stay out of
            // the breadcrumb.
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
            val breadcrumb = buildString {
                append("safeApiCall failed: ")
                append(throwable.javaClass.simpleName)
                if (url != null) {
                    append(" url=").append(url)
                }
                if (httpException != null) {
                    append(" code=").append(httpException.code())
                }
            }
            CrashReportingHelper.addBreadcrumb("http", breadcrumb, "ERROR")
            // 4xx responses are not captured as exceptions
            if (httpException == null || httpException.code() !in 400..499) {
                // A 404 adds only the breadcrumb. A 503, or a non-HTTP throwable such as an
                // IOException (where httpException is null), is also captured as an exception.
                CrashReportingHelper.captureException(throwable)
            }
            // resolveError supplies the exception whose messageError text feeds the user-facing
            // strings in the Error branch.
            ApiResponse.Error(throwable.resolveError())
        }

        // Parse the body separately so the raw transaction status is kept when parsing fails
        val statusAwareResponse = when (response) {
            is ApiResponse.Success -> {
                val rawBody = response.items
                // The status is extracted before decoding, so it is still available to the
                // ParseFailure branch.
                val rawTransactionStatus = extractRawStatus(rawBody)
                try {
                    val parsed = statusAwareJson.decodeFromString<PurchaseResponse>(rawBody)
                    StatusAwareApiResponse.Success(item = parsed)
                } catch (e: SerializationException) {
                    StatusAwareApiResponse.ParseFailure(rawTransactionStatus, ParsingException(e))
                } catch (throwable: Throwable) {
                    // A non-serialization throwable goes to the Error branch, and the raw status
                    // extracted above is not carried with it.
                    StatusAwareApiResponse.Error(throwable.resolveError())
                }
            }
            is ApiResponse.Error -> StatusAwareApiResponse.Error(response.requestException)
        }

        when (statusAwareResponse) {
            is StatusAwareApiResponse.Success -> {
                PerformanceStats.transactionEndTime = System.currentTimeMillis()
                
                val purchaseResponse = statusAwareResponse.item
                
                // This flag comes from the server response, not from the isPinRequired argument
                // sent in the request.
                val pinRequired = purchaseResponse.details.pinRequired
                
                if (pinRequired) {
                    Timber.d("Installments require PIN, afterPin: $afterPin")
                    // If pinRetryCount is null, this block is skipped and the response is
                    // completed as a normal result even though a PIN was requested.
                    pinRetryCount?.let {
                        // Counts of 0, 1 and 2 return true so the caller can collect a PIN. A
                        // count of 3 or more reports a retry-limit failure and returns false.
                        if (pinRetryCount < 3) {
                            Timber.d("Pin retry count is less than 3, returning true to ask for pin")
                            return true
                        } else {
                            Timber.d("Pin retry count is 3 or more, returning false to not ask for pin")
                            runOnMainThread {
                                val message = "Pin retry count exceeded, please try again later."
                                installmentsListener.onInstallmentsFailure(
                                    SendTransactionFailure.TransactionFailure(message)
                                )
                                installmentsListener.onWeldariaException(
                                    WeldariaException.local(message)
                                )
                            }
                            return false
                        }
                    }
                }
                
                runOnMainThread {
                    // This branch compares against the exact string "approved", while the
                    // ParseFailure branch uses isApprovedStatus on the raw status.
                    if (purchaseResponse.status == "approved") {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                    } else {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Error(Exception("Transaction failed with status: ${purchaseResponse.status}")))
                    }
                    installmentsListener.onInstallmentsCompleted(purchaseResponse)
                }
                // txListener hears of success for any decoded response; the status check above
                // only chooses the UI state. This call is made outside runOnMainThread, on the
                // coroutine's current thread.
                txListener.onTransactionSuccess()
                return false
            }
            is StatusAwareApiResponse.ParseFailure -> {
                PerformanceStats.transactionEndTime = System.currentTimeMillis()

                // The text is built as "<error>, <solution>" from the English fields of the
                // exception's messageError.
                val userFacingError =
                    "${statusAwareResponse.requestException.messageError.error.english}, ${statusAwareResponse.requestException.messageError.solution.english}"

                // If the raw status was approved but the response couldn't be parsed, emit success
                if (isApprovedStatus(statusAwareResponse.rawStatus)) {
                    Timber.d("Serialization error with approved status, emitting success state")
                    runOnMainThread {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                        // The UI shows Success and txListener is told of success, yet
                        // installmentsListener still gets a failure and the parsing exception,
                        // because no decoded PurchaseResponse exists to pass to
                        // onInstallmentsCompleted.
                        installmentsListener.onInstallmentsFailure(
                            SendTransactionFailure.TransactionFailure(userFacingError)
                        )
                        installmentsListener.onWeldariaException(statusAwareResponse.requestException)
                    }
                    txListener.onTransactionSuccess()
                } else {
                    // A null raw status is shown as "missing" in the message.
                    val exception = Exception("Transaction failed with status: ${statusAwareResponse.rawStatus ?: "missing"}")
                    runOnMainThread {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Error(exception))
                        installmentsListener.onInstallmentsFailure(
                            SendTransactionFailure.TransactionFailure(userFacingError)
                        )
                        installmentsListener.onWeldariaException(statusAwareResponse.requestException)
                    }
                    // On failure txListener gets two calls: the parsing exception first, then the
                    // generic exception carrying the status text.
                    txListener.onWeldariaException(statusAwareResponse.requestException)
                    txListener.onTransactionError(exception)
                }
            }
            is StatusAwareApiResponse.Error -> {
                PerformanceStats.transactionEndTime = System.currentTimeMillis()
                
                val userFacingError =
                    "${statusAwareResponse.requestException.messageError.error.english}, ${statusAwareResponse.requestException.messageError.solution.english}"

                runOnMainThread {
                    // The UI state carries only the error text, while the failure listeners and
                    // txListener get the combined error and solution string.
                    UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Error(Exception(statusAwareResponse.requestException.messageError.error.english)))
                    installmentsListener.onInstallmentsFailure(
                        SendTransactionFailure.TransactionFailure(
                            userFacingError
                        )
                    )
                    installmentsListener.onWeldariaException(statusAwareResponse.requestException)
                }
                txListener.onWeldariaException(statusAwareResponse.requestException)
                txListener.onTransactionError(Exception(userFacingError))
            }
        }
        // Only the ParseFailure and Error branches reach this return, so false here means the
        // caller should not prompt for a PIN.
        return false
    }
}
