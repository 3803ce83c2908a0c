/*
 * Voids an earlier payment intent by posting a void request to the transaction service and
 * reporting the result to a VoidListener on the main thread. The id-based invoke builds a
 * V2TerminalSDKVoid with fresh intent and transaction UUIDs and hands it to the request-based
 * invoke. That overload fetches the raw response body on the IO dispatcher and turns any transport
 * failure into ApiResponse.Error. It then decodes the body into VoidAuthorizationResponse, keeping
 * the raw status when decoding fails. The resulting StatusAwareApiResponse decides which listener
 * callbacks run and, when shouldEmitUiState is true, which TransactionState goes to
 * UIStateManager.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.V2TerminalSDKVoid
import io.weldaria.terminalsdk.data.dto.VoidAuthorizationResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.StatusAwareApiResponse
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.extractRawStatus
import io.weldaria.terminalsdk.data.remote.isApprovedStatus
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.remote.statusAwareJson
import io.weldaria.terminalsdk.listeners.VoidListener
import io.weldaria.terminalsdk.listeners.failures.VoidFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.runOnMainThread
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import retrofit2.HttpException

/**
 * The only state held is the ServerSwitcher, which is asked for an API service on every call, so
 * calls share nothing else.
 */
class VoidUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {


    suspend operator fun invoke(
        id: String,
        location: Location,
        voidListener: VoidListener,
        amount: Long? = null
    ) {
        // New UUIDs are made on every call, so repeating a void for the same id sends a request
        // with different intent and transaction IDs each time.
        val intentUUID = UUID.randomUUID().toString()
        val transactionUUID = UUID.randomUUID().toString()


        // shouldEmitUiState keeps its default of false here, so voids started through this
        // overload never emit a TransactionState.
        invoke(
            request = V2TerminalSDKVoid(
                intentID = intentUUID,
                originalIntentID = id,
                transactionID = transactionUUID,
                amount = amount,
                location = location,
            ), voidListener = voidListener
        )

    }


    suspend operator fun invoke(
        request: V2TerminalSDKVoid,
        voidListener: VoidListener,
        shouldEmitUiState: Boolean = false
    ) {
        // Network call; any transport failure (offline, timeout, DNS, HTTP) becomes ApiResponse.Error
        val plainResult: ApiResponse<String> = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    // The service is fetched inside the IO block on each call, so whichever server
                    // the switcher returns at that moment is the one used.
                    val api = serverSwitcher.getApiService()
                    api.void2Raw(request).string()
                }
            )
        } catch (e: Throwable) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // a void failure and sent to the listener.
            if (e is CancellationException) throw e
            val httpException = e as? HttpException
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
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
            // An HTTP 503 gives "safeApiCall failed: HttpException url=host/path code=503", while
            // errors that are not HttpException carry only the class name.
            CrashReportingHelper.addBreadcrumb("http", message, "ERROR")
            // Client errors (4xx) are not reported as crashes
            if (httpException == null || httpException.code() !in 400..499) {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        val statusAwareResult = when (plainResult) {
            is ApiResponse.Success -> {
                val jsonString = plainResult.items
                // The status is read before decoding so it survives a decode failure and can still
                // choose the UI state in the ParseFailure branch.
                val rawStatus = extractRawStatus(jsonString)
                try {
                    val json = statusAwareJson
                    val serializer = json.serializersModule.serializer<VoidAuthorizationResponse>()
                    val parsed = json.decodeFromString(serializer, jsonString)
                    StatusAwareApiResponse.Success(parsed)
                } catch (e: SerializationException) {
                    StatusAwareApiResponse.ParseFailure(
                        rawStatus = rawStatus,
                        requestException = ParsingException(e)
                    )
                } catch (e: Throwable) {
                    // Any other decode error becomes a plain Error, which loses the raw status and
                    // always reports a failed UI state.
                    StatusAwareApiResponse.Error(requestException = resolveError(e))
                }
            }

            is ApiResponse.Error -> StatusAwareApiResponse.Error(
                requestException = plainResult.requestException
            )
        }

        when (statusAwareResult) {
            is StatusAwareApiResponse.Success -> runOnMainThread {
                // The listener is called even for a non-approved status; only the emitted UI state
                // tells approval apart.
                voidListener.onVoidCompleted(statusAwareResult.item)
                if (shouldEmitUiState) {
                    // The comparison ignores case, so "APPROVED" emits Success, and any other
                    // status emits an Error naming that status.
                    val isSuccess = statusAwareResult.item.status.equals("approved", ignoreCase = true)
                    UIStateManager.transactionState.tryEmit(
                        if (isSuccess) {
                            UIStateManager.TransactionState.Success
                        } else {
                            UIStateManager.TransactionState.Error(
                                Exception("Void failed with status: ${statusAwareResult.item.status}")
                            )
                        }
                    )
                }
            }

            is StatusAwareApiResponse.ParseFailure -> runOnMainThread {
                // The message joins the English error and its English solution with ", ".
                voidListener.onVoidFailure(
                    VoidFailure.Failure(
                        message = "${statusAwareResult.requestException.messageError.error.english}, ${statusAwareResult.requestException.messageError.solution.english}"
                    )
                )
                // Failures reach the listener twice, first as onVoidFailure and then as
                // onWeldariaException.
                voidListener.onWeldariaException(statusAwareResult.requestException)
                if (shouldEmitUiState) {
                    UIStateManager.transactionState.tryEmit(
                        if (isApprovedStatus(statusAwareResult.rawStatus)) {
                            UIStateManager.TransactionState.Success
                        } else {
                            UIStateManager.TransactionState.Error(
                                Exception("Void failed with status: ${statusAwareResult.rawStatus ?: "missing"}")
                            )
                        }
                    )
                }
            }

            is StatusAwareApiResponse.Error -> runOnMainThread {
                voidListener.onVoidFailure(
                    VoidFailure.Failure(
                        message = "${statusAwareResult.requestException.messageError.error.english}, ${statusAwareResult.requestException.messageError.solution.english}"
                    )
                )
                voidListener.onWeldariaException(statusAwareResult.requestException)
                if (shouldEmitUiState) {
                    // This UI error carries only the English error text, without the solution used
                    // in the listener message.
                    UIStateManager.transactionState.tryEmit(
                        UIStateManager.TransactionState.Error(
                            Exception(statusAwareResult.requestException.messageError.error.english)
                        )
                    )
                }
            }
        }
    }


}
