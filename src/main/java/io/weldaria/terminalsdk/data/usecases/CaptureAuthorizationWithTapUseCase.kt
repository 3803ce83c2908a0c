/*
 * Sends a capture request for an authorization to the transaction service, then reports the
 * outcome to a listener and to the reader UI's shared transaction state. The request runs on the
 * IO dispatcher and returns the raw response body. That body is decoded separately, so a body that
 * fails to decode still keeps its raw status. Network errors, decode failures and decoded
 * responses each map to one StatusAwareApiResponse branch. Every branch delivers its callbacks and
 * emits a UIStateManager transaction state inside runOnMainThread. It must be called from a
 * coroutine, and coroutine cancellation is rethrown rather than reported.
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
import io.weldaria.terminalsdk.listeners.CaptureAuthorizationWithTapListener
import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationWithTapFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.ParsingException
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import retrofit2.HttpException

class CaptureAuthorizationWithTapUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
) {
    suspend operator fun invoke(
        captureAuthorization: CaptureAuthorization,
        captureAuthorizationWithTapListener: CaptureAuthorizationWithTapListener
    ) {
        val response = try {
            ApiResponse.Success(
                withContext(Dispatchers.IO) {
                    // The body is read as a plain string so that decoding happens below with
                    // statusAwareJson instead of inside the service call.
                    serverSwitcher.getApiService().captureAuthorizationRaw(captureAuthorization).string()
                }
            )
        } catch (e: Throwable) {
            // Rethrowing keeps coroutine cancellation working. Without it, a cancelled capture
            // would become ApiResponse.Error and fire failure callbacks.
            if (e is CancellationException) throw e
            val httpException = e as? HttpException
            // Only the host and the encoded path go into the breadcrumb, so the query string is
            // left out.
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
            // 4xx responses are client errors and are not reported as exceptions
            if (httpException == null || httpException.code() !in 400 until 500) {
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(e.resolveError())
        }
        
        val result: StatusAwareApiResponse<CaptureResponse> = when (response) {
            is ApiResponse.Success -> {
                val rawJson = response.items
                // The status is extracted before decoding so that it survives a
                // SerializationException and can still decide the UI state in the ParseFailure
                // branch.
                val rawStatus = rawJson.extractRawStatus()
                try {
                    val captureResponse = statusAwareJson.decodeFromString<CaptureResponse>(rawJson)
                    StatusAwareApiResponse.Success(captureResponse)
                } catch (ex: SerializationException) {
                    StatusAwareApiResponse.ParseFailure(rawStatus, ParsingException(ex))
                } catch (e: Throwable) {
                    // Any other exception thrown while decoding is resolved the same way as a
                    // request failure.
                    StatusAwareApiResponse.Error(e.resolveError())
                }
            }
            is ApiResponse.Error -> StatusAwareApiResponse.Error(response.requestException)
        }
        
        when (result) {
            is StatusAwareApiResponse.Success -> {
                runOnMainThread {
                    captureAuthorizationWithTapListener.onCaptureAuthorizationWithTapCompleted(result.item)
                    
                    // The comparison ignores case, so "APPROVED" also counts as success. Any other
                    // status emits Error, even though the completed callback has already received
                    // the response.
                    val isSuccess = result.item.status.equals("approved", true)
                    
                    if (isSuccess) {
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Success
                        )
                    } else {
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                Exception("Capture failed with status: ${result.item.status}")
                            )
                        )
                    }
                }
            }
            is StatusAwareApiResponse.ParseFailure -> {
                // The failure text joins the English error and the English solution with ", ".
                val errorText = result.requestException.messageError.error.english +
                                ", " +
                                result.requestException.messageError.solution.english
                
                runOnMainThread {
                    captureAuthorizationWithTapListener.onCaptureAuthorizationWithTapFailure(
                        CaptureAuthorizationWithTapFailure.Failure(errorText)
                    )
                    
                    // Success here comes from the raw status alone. An approved status that fails
                    // to decode therefore shows Success in the UI while the listener receives a
                    // failure.
                    val isSuccess = result.rawStatus.isApprovedStatus()
                    
                    if (isSuccess) {
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Success
                        )
                    } else {
                        // When no raw status could be extracted, the message reads "missing" in
                        // place of the status.
                        UIStateManager.transactionState.tryEmit(
                            UIStateManager.TransactionState.Error(
                                Exception("Capture failed with status: ${result.rawStatus ?: "missing"}")
                            )
                        )
                    }
                }
            }
            is StatusAwareApiResponse.Error -> {
                val errorText = result.requestException.messageError.error.english +
                                ", " +
                                result.requestException.messageError.solution.english
                                
                runOnMainThread {
                    captureAuthorizationWithTapListener.onCaptureAuthorizationWithTapFailure(
                        CaptureAuthorizationWithTapFailure.Failure(errorText)
                    )
                    // Only this path reports onWeldariaException. ParseFailure calls the failure
                    // callback alone.
                    captureAuthorizationWithTapListener.onWeldariaException(result.requestException)
                    
                    // The UI error carries only the English error text, without the solution that
                    // the listener's failure text includes.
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
