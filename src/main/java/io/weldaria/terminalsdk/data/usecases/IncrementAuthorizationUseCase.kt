/*
 * Sends an increment to an existing authorization and reports the outcome to the given listener on
 * the main thread. The request goes on the IO dispatcher to whatever service ServerSwitcher
 * returns at call time. The body is kept as raw text so that its status can still be read when
 * decoding fails. Transport errors are logged as breadcrumbs and then mapped through resolveError.
 * Successful bodies are decoded into IncrementResponse, and each of the three outcomes maps to a
 * different set of listener callbacks.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.IncrementAuthorization2
import io.weldaria.terminalsdk.data.dto.IncrementResponse
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.StatusAwareApiResponse
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.extractRawStatus
import io.weldaria.terminalsdk.data.remote.isApprovedStatus
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.listeners.IncrementAuthorizationListener
import io.weldaria.terminalsdk.listeners.failures.IncrementAuthorizationFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.runOnMainThread
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import retrofit2.HttpException

internal class IncrementAuthorizationUseCase(

    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>

) {
    suspend operator fun invoke(
        amount: Long,
        authorizationUuid: String,
        incrementUUID: String,
        customerReferenceNumber: String? = null,
        location: Location,
        incrementAuthorizationListener: IncrementAuthorizationListener
    ) {


        // A new random id is made on every invocation and sent in the body next to the
        // caller-supplied incrementUUID.
        val requestId = UUID.randomUUID().toString()

        val body = IncrementAuthorization2(
            amount,
            authorizationUuid,
            incrementUUID,
            requestId,
            customerReferenceNumber = customerReferenceNumber,
            location = location

        )

        val response = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    // The body is taken as a plain string instead of a typed result so that
                    // extractRawStatus can inspect it later, even if decoding into
                    // IncrementResponse fails.
                    serverSwitcher.getApiService().incrementAuthorization2Raw(body).string()
                }
            )
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only the host and encoded path are kept, so a query string never reaches the
            // breadcrumb; for non-HTTP errors this is null and the url part is skipped.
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
            // 4xx responses are not reported as crashes
            if (httpException == null || httpException.code() !in 400 until 500) {
                CrashReportingHelper.captureException(e)
            }
            // Every caught throwable, including non-HTTP ones, ends as an Error carrying the
            // resolved request exception.
            ApiResponse.Error(resolveError(e))
        }

        val parsed: StatusAwareApiResponse<IncrementResponse> = when (response) {
            is ApiResponse.Success -> {
                // The status is pulled from the raw text before decoding is tried, so it is still
                // available when decoding throws.
                val rawStatus = extractRawStatus(response.items)
                runCatching {
                    statusAwareJson.decodeFromString(
                        statusAwareJson.serializersModule.serializer<IncrementResponse>(),
                        response.items
                    )
                }.fold(
                    onSuccess = { StatusAwareApiResponse.Success(it) },
                    onFailure = { throwable ->
                        if (throwable is SerializationException) {
                            // Only serialization errors become ParseFailure, which keeps the raw
                            // status; any other throwable during decoding is resolved into a plain
                            // Error.
                            StatusAwareApiResponse.ParseFailure(rawStatus, ParsingException(throwable))
                        } else {
                            StatusAwareApiResponse.Error(resolveError(throwable))
                        }
                    },
                )
            }

            is ApiResponse.Error -> {
                StatusAwareApiResponse.Error(response.requestException)
            }
        }

        when (parsed) {
            is StatusAwareApiResponse.Success -> {
                //SUCCESS
                runOnMainThread {
                    incrementAuthorizationListener.onIncrementAuthorizationCompleted(
                        parsed.item
                    )
                }

            }

            is StatusAwareApiResponse.ParseFailure -> {
                // The default message is built from the parsing exception's English error and
                // solution text.
                var message = "${parsed.requestException.messageError.error.english}, " +
                    parsed.requestException.messageError.solution.english
                // When the raw status is not approved, the message reports that status instead. A
                // null status prints as "missing". An approved status with an unreadable body
                // keeps the parse message, and the call is still reported as a failure.
                if (!isApprovedStatus(parsed.rawStatus)) {
                    message = "Transaction failed with status: ${parsed.rawStatus ?: "missing"}"
                }
                runOnMainThread {
                    incrementAuthorizationListener.onIncrementAuthorizationFailure(
                        IncrementAuthorizationFailure.Failure(
                            message
                        )
                    )
                }
            }

            is StatusAwareApiResponse.Error -> {
                //FAILED
                runOnMainThread {
                    // Both callbacks run inside the same main-thread block, so the failure
                    // callback always comes before onWeldariaException.
                    incrementAuthorizationListener.onIncrementAuthorizationFailure(
                        IncrementAuthorizationFailure.Failure(
                            "${parsed.requestException.messageError.error.english}, ${parsed.requestException.messageError.solution.english}"
                        )
                    )
                    // Only the Error branch also raises onWeldariaException; ParseFailure reports
                    // through the failure callback alone.
                    incrementAuthorizationListener.onWeldariaException(parsed.requestException)
                }
            }
        }
    }
}
