/*
 * Sends a cancel request for one transaction and reports the outcome to a listener. The network
 * call runs on the IO dispatcher, and its raw body is wrapped as ApiResponse; any exception first
 * leaves a crash-reporting breadcrumb and is then turned into an ApiResponse.Error. A successful
 * body is decoded into PurchaseResponse, and a serialization failure is kept as ParseFailure
 * together with a raw status read from the body. Each of the three outcomes ends in one listener
 * call made inside runOnMainThread.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.ID2
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.StatusAwareApiResponse
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.extractRawStatus
import io.weldaria.terminalsdk.data.remote.isApprovedStatus
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.listeners.CancelTransactionListener
import io.weldaria.terminalsdk.listeners.failures.CancelTransactionFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.runOnMainThread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

import retrofit2.HttpException

/**
 * The switcher is the only state held here; getApiService is asked again on each invocation, so
 * each cancel uses whatever service the switcher returns at that moment.
 */
class CancelTransactionUseCase(internal val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {

    suspend operator fun invoke(
        intentId: String?,
        transactionID: String,
        cancelTransactionListener: CancelTransactionListener,
    ) {
        val request = ID2(intentId = intentId, transactionID = transactionID)

        // The catch takes every Throwable, so a CancellationException thrown from withContext is
        // also turned into an ApiResponse.Error rather than propagated.
        val apiResponse = try {
            val body = withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().cancelTransactionRaw(request).string()
            }
            ApiResponse.Success(body)
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only host and encoded path are kept, so the query string never reaches the
            // breadcrumb; for example, a request to host h with path /a/b?x=1 gives "h/a/b". The
            // value is null when the failure is not an HttpException.
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
            // Example result for an HTTP 503: "safeApiCall failed: HttpException url=h/a/b
            // code=503".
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
            // Client errors (4xx) are only recorded as breadcrumbs
            if (httpException == null || httpException.code() !in 400..499) {
                // Non-HTTP exceptions and codes such as 503 are reported here; a 404 is not.
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        val response: StatusAwareApiResponse<PurchaseResponse> = when (apiResponse) {
            is ApiResponse.Success -> {
                val body = apiResponse.items
                // The status is read from the raw text before decoding, so it is still available
                // when decoding fails.
                val rawStatus = extractRawStatus(body)
                try {
                    StatusAwareApiResponse.Success(statusAwareJson.decodeFromString<PurchaseResponse>(body))
                } catch (e: SerializationException) {
                    StatusAwareApiResponse.ParseFailure(rawStatus, ParsingException(e))
                } catch (e: Throwable) {
                    // Any other decode error takes the Error path, which also triggers
                    // onWeldariaException.
                    StatusAwareApiResponse.Error(resolveError(e))
                }
            }
            is ApiResponse.Error -> StatusAwareApiResponse.Error(apiResponse.requestException)
        }

        when (response) {
            is StatusAwareApiResponse.Success -> {
                runOnMainThread {
                    cancelTransactionListener.onCancelTransactionSuccess(response.item)
                }
            }
            is StatusAwareApiResponse.ParseFailure -> {
                // The default message is the parsing error joined to its solution. When
                // isApprovedStatus rejects the raw status, the message is cleared and replaced; a
                // null status then reads "Transaction failed with status: missing".
                val errorMessage = buildString {
                    append(response.requestException.messageError.error.english)
                    append(", ")
                    append(response.requestException.messageError.solution.english)
                    if (!isApprovedStatus(response.rawStatus)) {
                        clear()
                        append("Transaction failed with status: ")
                        append(response.rawStatus ?: "missing")
                    }
                }
                runOnMainThread {
                    cancelTransactionListener.onCancelTransactionFailure(
                        CancelTransactionFailure.GeneralFailure(errorMessage)
                    )
                }
            }
            is StatusAwareApiResponse.Error -> {
                runOnMainThread {
                    cancelTransactionListener.onCancelTransactionFailure(
                        CancelTransactionFailure.GeneralFailure(
                            "${response.requestException.messageError.error.english}, ${response.requestException.messageError.solution.english}"
                        )
                    )
                    // Only this branch also forwards the exception to onWeldariaException, after
                    // the failure callback and on the same main-thread hop; ParseFailure does not.
                    cancelTransactionListener.onWeldariaException(response.requestException)
                }
            }
        }
    }

}
