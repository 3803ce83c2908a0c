/*
 * Sends a tip request for an existing transaction through the transaction service and reports the
 * outcome to a TipTransactionListener on the main thread. The raw body is fetched on the IO
 * dispatcher and wrapped as an ApiResponse. Any thrown error is logged as a breadcrumb and
 * converted with resolveError. A successful body is then decoded into PurchaseResponse while its
 * raw status is kept separately, so an unreadable body can still be told apart from a non-approved
 * result. The resulting StatusAwareApiResponse decides which listener callbacks fire.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.TipTransactionDto2
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.StatusAwareApiResponse
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.extractRawStatus
import io.weldaria.terminalsdk.data.remote.isApprovedStatus
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.listeners.TipTransactionListener
import io.weldaria.terminalsdk.listeners.failures.TipTransactionFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.runOnMainThread

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

import retrofit2.HttpException

internal class TipUseCase(private val serverSwitcher: ServerSwitcher<TransactionServiceApi>) {

    suspend operator fun invoke(
        tipListener: TipTransactionListener,
        id: String,
        amount: Long
    ) {
        // Two fresh random UUIDs are generated on every call, so repeated calls with the same id
        // and amount never send identical requests.
        val request = TipTransactionDto2(
            amount,
            id,
            UUID.randomUUID().toString(),
            UUID.randomUUID().toString()
        )
        // The body is read as a plain string rather than a typed object, so extractRawStatus can
        // still read the status when full decoding fails.
        val response: ApiResponse<String> = try {
            val body = withContext(Dispatchers.IO) {
                // The service is taken from serverSwitcher at call time rather than stored in this
                // class.
                serverSwitcher.getApiService().tipTransaction2Raw(request).string()
            }
            ApiResponse.Success(body)
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only host and path are kept, so query parameters stay out of the breadcrumb; this is
            // null for non-HTTP errors such as connection failures.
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
            // Client errors (4xx) are not reported as crashes
            if (httpException == null || httpException.code() !in 400..499) {
                // For example, a 404 only leaves a breadcrumb, while a 500 or a non-HTTP exception
                // is also captured.
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        // Parse as raw
        val statusAwareResponse: StatusAwareApiResponse<PurchaseResponse> = when (response) {
            is ApiResponse.Success -> {
                val bodyString = response.items
                // The status is extracted before decoding so it is still available for the
                // ParseFailure branch.
                val rawStatus = extractRawStatus(bodyString)
                try {
                    val parsed = statusAwareJson.decodeFromString<PurchaseResponse>(bodyString)
                    StatusAwareApiResponse.Success(parsed)
                } catch (e: SerializationException) {
                    // Only a body that fails to match PurchaseResponse becomes a ParseFailure; any
                    // other throwable is handled like a request error.
                    StatusAwareApiResponse.ParseFailure(rawStatus, ParsingException(e))
                } catch (e: Throwable) {
                    StatusAwareApiResponse.Error(resolveError(e))
                }
            }
            is ApiResponse.Error -> StatusAwareApiResponse.Error(response.requestException)
        }

        when (statusAwareResponse) {
            is StatusAwareApiResponse.Success -> {
                runOnMainThread {
                    tipListener.onTipTransactionSuccess(statusAwareResponse.item)
                }
            }

            is StatusAwareApiResponse.ParseFailure -> {
                // The parsing error text is the default. It is replaced when the raw status is not
                // approved, so a null status yields "Transaction failed with status: missing". An
                // approved status with an undecodable body keeps the generic message.
                var message = "${statusAwareResponse.requestException.messageError.error.english}, ${statusAwareResponse.requestException.messageError.solution.english}"
                if (!isApprovedStatus(statusAwareResponse.rawStatus)) {
                    message = "Transaction failed with status: ${statusAwareResponse.rawStatus ?: "missing"}"
                }
                runOnMainThread {
                    tipListener.onTipTransactionFailure(
                        TipTransactionFailure.GeneralFailure(message)
                    )
                }
            }

            is StatusAwareApiResponse.Error -> {
                // Errors notify both callbacks, failure first, in one main-thread block; a
                // ParseFailure never reaches onWeldariaException.
                runOnMainThread {
                    // The failure message joins the English error text and the English solution
                    // text with a comma.
                    tipListener.onTipTransactionFailure(
                        TipTransactionFailure.GeneralFailure("${statusAwareResponse.requestException.messageError.error.english}, ${statusAwareResponse.requestException.messageError.solution.english}")

                    )
                    tipListener.onWeldariaException(statusAwareResponse.requestException)
                }
            }
        }
    }
}
