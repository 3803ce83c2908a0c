/*
 * Sends a card-reader authorization to the transaction service and reports the outcome through an
 * AuthorizeListener and the shared UIStateManager transaction state. The invoke operator first
 * validates the id, then builds a SendIntent and fetches the raw response body on the IO
 * dispatcher. It decodes that body into a StatusAwareApiResponse, which keeps the raw status even
 * when decoding fails. Each branch of that result picks which listener callbacks run on the main
 * thread and which transaction state is emitted. The Boolean result is true only when the server
 * asks for a PIN and the retry count still allows another attempt.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.AuthorizeResponse
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.SendIntent
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.StatusAwareApiResponse
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.extractRawStatus
import io.weldaria.terminalsdk.data.remote.isApprovedStatus
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.listeners.AuthorizeListener
import io.weldaria.terminalsdk.listeners.failures.AuthorizeFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import retrofit2.HttpException
import timber.log.Timber
import java.util.UUID

internal class AuthorizeUseCase(
    internal val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {

    /**
     * Returned by onIntermediateAuthorizeResponse: HANDLED or FAILED make invoke return false
     * before onAuthorizeCompleted or any UI state, while FINALIZE continues to completion.
     */
    enum class IntermediateAuthorizeResponseAction {
        FINALIZE,
        HANDLED,
        FAILED
    }

    /**
     * Returns true only on the PIN-required path with a non-null pinRetryCount below 3; every
     * other path returns false. With the default pinRetryCount of 0, a first PIN request yields
     * true. Passing null skips the PIN check and falls through to completion.
     */
    suspend operator fun invoke(
        readerEnvelope: ReaderEnvelope,
        location: Location,
        id: String,
        customerReferenceNumber: String? = null,
        surchargeAmount: Long? = null,
        taxPercentage: Long? = null,
        authorizeListener: AuthorizeListener,
        isPinRequired: Boolean? = null,
        pinRetryCount: Int? = 0,
        onIntermediateAuthorizeResponse: ((AuthorizeResponse) -> IntermediateAuthorizeResponseAction)? = null
    ): Boolean {
        try {
            // Parsing serves only as validation and the result is discarded; a malformed id fails
            // before any network call is made.
            UUID.fromString(id)
        } catch (e: IllegalArgumentException) {
            runOnMainThread {
                authorizeListener.onAuthorizeFailure(
                    AuthorizeFailure.Failure(
                        "Invalid UUID format, please check the transaction details."
                    )
                )
                authorizeListener.onWeldariaException(WeldariaException.local("Invalid UUID format, please check the transaction details."))
            }

            val error = Exception("Invalid UUID format, please check the transaction details.")

            UIStateManager.transactionState.tryEmit(
                UIStateManager.TransactionState.Error(
                    error
                )
            )
            return false
        }


        val request = SendIntent(
            envelope = readerEnvelope,
            location = location,
            id = id,
            customerReferenceNumber = customerReferenceNumber,
            surchargeAmount = surchargeAmount,
            taxPercentage = taxPercentage,
            pinRequested = isPinRequired,
            internalID = UUID.randomUUID().toString()
        )

        val response: ApiResponse<String> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    // The body is read as a raw string, not decoded here, so the status field can
                    // still be recovered if full decoding fails later.
                    serverSwitcher.getApiService().authorize2Raw(request).string()
                }
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // turned into an ApiResponse.Error.
            if (e is CancellationException) throw e
            val httpException = e as? HttpException
            // Only the host and encoded path are kept, so any query string is left out of the
            // breadcrumb.
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
            // For example, a 502 yields "safeApiCall failed: HttpException url=<host><path>
            // code=502", and a non-HTTP exception yields only its class name.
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
                // A 404 is recorded only as a breadcrumb. A 500, or any exception that is not an
                // HttpException, is also captured as an exception.
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        val statusAwareResponse = when (response) {
            is ApiResponse.Success -> {
                val body = response.items
                // The raw status is read before decoding so a ParseFailure can still tell whether
                // the transaction was approved.
                val rawStatus = extractRawStatus(body)
                try {
                    val authorizeResponse = statusAwareJson.decodeFromString<AuthorizeResponse>(
                        statusAwareJson.serializersModule.serializer<AuthorizeResponse>(),
                        body
                    )
                    StatusAwareApiResponse.Success(authorizeResponse)
                } catch (e: SerializationException) {
                    StatusAwareApiResponse.ParseFailure(
                        rawStatus = rawStatus,
                        requestException = ParsingException(e)
                    )
                } catch (t: Throwable) {
                    StatusAwareApiResponse.Error(resolveError(t))
                }
            }

            is ApiResponse.Error -> StatusAwareApiResponse.Error(response.requestException)
        }

        when (statusAwareResponse) {

            is StatusAwareApiResponse.Success -> {
                // The PIN check runs before the intermediate callback and the listener, so a
                // PIN-required response never reaches onAuthorizeCompleted when pinRetryCount is
                // non-null. For example, pinRetryCount 2 returns true, while 3 reports failure and
                // returns false.
                if (statusAwareResponse.item.details.pinRequired) {
                    Timber.tag("AuthorizeUseCase")
                        .d("Authorization requires PIN for intent=%s", id)
                    if (pinRetryCount != null) {
                        if (pinRetryCount >= 3) {
                            runOnMainThread {
                                authorizeListener.onAuthorizeFailure(AuthorizeFailure.Failure("Pin retry count exceeded, please try again later."))
                                    authorizeListener.onWeldariaException(WeldariaException.local("Pin retry count exceeded, please try again later."))
                            }
                            return false
                        }
                        return true
                    }
                }
                // A null callback gives a null action, which continues to completion just as
                // FINALIZE does.
                val intermediateAction = onIntermediateAuthorizeResponse?.invoke(statusAwareResponse.item)
                if (intermediateAction == IntermediateAuthorizeResponseAction.HANDLED ||
                    intermediateAction == IntermediateAuthorizeResponseAction.FAILED
                ) {
                    return false
                }
                runOnMainThread {
                    authorizeListener.onAuthorizeCompleted(statusAwareResponse.item)
                    // Here the decoded status is compared as the exact string "approved", whereas
                    // the parse-failure branch uses isApprovedStatus on the raw status.
                    if (statusAwareResponse.item.status == "approved") {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                    } else {
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                Exception("Transaction failed with status: ${statusAwareResponse.item.status}")
                            )
                        )
                    }
                }
                // The result is false even when the transaction is approved, because the Boolean
                // only signals the PIN-retry case.
                return false
            }

            is StatusAwareApiResponse.ParseFailure -> {
                // The message joins the English error text and the English solution with ", ".
                val apiErrorMessage = statusAwareResponse.requestException.messageError.error.english + ", " + statusAwareResponse.requestException.messageError.solution.english
                runOnMainThread {
                    authorizeListener.onAuthorizeFailure(AuthorizeFailure.Failure(apiErrorMessage))
                        authorizeListener.onWeldariaException(statusAwareResponse.requestException)
                    // The listener is told of a failure, yet the UI state can still be Success
                    // when the undecodable body carried an approved raw status.
                    if (isApprovedStatus(statusAwareResponse.rawStatus)) {
                        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Success)
                    } else {
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                Exception(
                                    "Transaction failed with status: ${statusAwareResponse.rawStatus ?: "missing"}"
                                )
                            )
                        )
                    }
                }
            }

            is StatusAwareApiResponse.Error -> {
                runOnMainThread {
                    // This branch covers network failures and non-serialization decode errors. The
                    // listener message includes the solution text, but the emitted UI error uses
                    // only the English error text.
                    authorizeListener.onAuthorizeFailure(AuthorizeFailure.Failure(statusAwareResponse.requestException.messageError.error.english + ", " + statusAwareResponse.requestException.messageError.solution.english))
                    authorizeListener.onWeldariaException(statusAwareResponse.requestException)
                    UIStateManager.transactionState.tryEmit(
                        UIStateManager.TransactionState.Error(
                            Exception(statusAwareResponse.requestException.messageError.error.english)
                        )
                    )
                }
            }
        }
        // Reached after the ParseFailure and Error branches, both of which have already notified
        // the listener.
        return false
    }
}
