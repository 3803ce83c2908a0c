/*
 * Sends a capture-authorization request, reads the reply as a raw string and reports the outcome
 * to a listener and to the shared UIStateManager transaction state. It works in two stages. First,
 * the network call is folded into an ApiResponse. Then parsing turns it into a
 * StatusAwareApiResponse, whose ParseFailure case keeps the raw status read before decoding. In
 * every branch, the listener callbacks run before the state emission, inside one runOnMainThread
 * block.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.CaptureAuthorization
import io.weldaria.terminalsdk.data.dto.CaptureResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.StatusAwareApiResponse
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.extractRawStatus
import io.weldaria.terminalsdk.data.remote.isApprovedStatus
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.listeners.CaptureAuthorizationListener
import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.runOnMainThread

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

import retrofit2.HttpException

/**
 * The API service is looked up from serverSwitcher on every invocation rather than cached.
 */
internal class CaptureAuthorizationUseCase(
    internal val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {
    suspend operator fun invoke(
        captureAuthorization: CaptureAuthorization,
        captureAuthorizationListener: CaptureAuthorizationListener
    ) {
        // Fetch the raw body so the status can still be read if parsing fails
        val apiResponse: ApiResponse<String> = try {
            // Reading the whole body with string() blocks, so both the call and the read run on
            // the IO dispatcher.
            val body = withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().captureAuthorizationRaw(captureAuthorization).string()
            }
            ApiResponse.Success(body)
        } catch (error: Throwable) {
            // Rethrowing keeps coroutine cancellation from being turned into an ApiResponse.Error
            // and reported as a failure.
            if (error is CancellationException) throw error
            val httpException = error as? HttpException
            // Only host and encoded path are kept, so query parameters stay out of the breadcrumb;
            // url is null when the error is not an HttpException.
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
            // For example, a 503 reply gives "safeApiCall failed: HttpException url=<host><path>
            // code=503".
            val breadcrumb = buildString {
                append("safeApiCall failed: ")
                append(error.javaClass.simpleName)
                if (url != null) {
                    append(" url=").append(url)
                }
                if (httpException != null) {
                    append(" code=").append(httpException.code())
                }
            }
            CrashReportingHelper.addBreadcrumb("http", breadcrumb, "ERROR")
            // Client errors (4xx) are not reported as crashes
            if (httpException == null || httpException.code() !in 400 until 500) {
                // A 500 or any non-HTTP exception reaches this call, while a 404 only leaves the
                // breadcrumb.
                CrashReportingHelper.captureException(error)
            }
            // resolveError converts the throwable into the request exception whose messageError
            // texts feed the failure messages below.
            ApiResponse.Error(resolveError(error))
        }

        when (apiResponse) {
            is ApiResponse.Success -> {
                val raw = apiResponse.items
                // The status is taken from the raw text before decoding, so it survives a body
                // that does not match CaptureResponse.
                val rawStatus = raw.extractRawStatus()
                try {
                    val parsed = statusAwareJson.decodeFromString<CaptureResponse>(raw)
                    StatusAwareApiResponse.Success(parsed)
                } catch (serializationError: SerializationException) {
                    StatusAwareApiResponse.ParseFailure(
                        rawStatus = rawStatus,
                        requestException = ParsingException(serializationError)
                    )
                } catch (other: Throwable) {
                    StatusAwareApiResponse.Error(resolveError(other))
                }
            }

            is ApiResponse.Error -> StatusAwareApiResponse.Error(apiResponse.requestException)
        }.let { result ->
            when (result) {
                is StatusAwareApiResponse.Success -> {
                    runOnMainThread {
                        captureAuthorizationListener.onCaptureAuthorizationCompleted(result.item)

                        // The match ignores case, so "APPROVED" also shows Success; any other
                        // status, such as "declined", emits Error with that status in its message.
                        val state = if (result.item.status.equals("approved", ignoreCase = true)) {
                            UIStateManager.TransactionState.Success
                        } else {
                            UIStateManager.TransactionState.Error(
                                Exception("Capture failed with status: ${result.item.status}")
                            )
                        }
                        // tryEmit does not suspend, so it can run inside the non-suspending
                        // main-thread block.
                        UIStateManager.transactionState.tryEmit(state)
                    }
                }

                is StatusAwareApiResponse.ParseFailure -> {
                    // The English error and solution texts are joined with ", ", the same format
                    // the Error branch uses.
                    val message = result.requestException.messageError.error.english +
                        ", " +
                        result.requestException.messageError.solution.english
                    runOnMainThread {
                        captureAuthorizationListener.onCaptureAuthorizationFailure(
                            CaptureAuthorizationFailure.Failure(message)
                        )
                        // The listener has already been told of a failure, yet the UI can still
                        // show Success when isApprovedStatus accepts the raw status; a null status
                        // appears as "missing".
                        val state = if (result.rawStatus.isApprovedStatus()) {
                            UIStateManager.TransactionState.Success
                        } else {
                            UIStateManager.TransactionState.Error(
                                Exception("Capture failed with status: ${result.rawStatus ?: "missing"}")
                            )
                        }
                        UIStateManager.transactionState.tryEmit(state)
                    }
                }

                is StatusAwareApiResponse.Error -> {
                    runOnMainThread {

                        captureAuthorizationListener.onCaptureAuthorizationFailure(

                            CaptureAuthorizationFailure.Failure(

                                result.requestException.messageError.error.english + ", " +

                                        result.requestException.messageError.solution.english

                            )

                        )

                        // Only this branch also reports the exception through onWeldariaException.
                        captureAuthorizationListener.onWeldariaException(result.requestException)

                        // Unlike the listener message, the emitted Error carries only the English
                        // error text, without the solution.
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                Exception(result.requestException.messageError.error.english)
                            )
                        )

                    }

                }

            }

        }

    }

}
