/*
 * Requests an OTP for a mobile login and reports the outcome to a listener. The network call runs
 * on the IO dispatcher, and its result or thrown error becomes an ApiResponse. A failure leaves a
 * breadcrumb and is also captured as an exception unless it is a 4xx HTTP error. Listener
 * callbacks then run on the main dispatcher.
 */
package io.weldaria.terminalsdk.data.usecases

import android.content.Context
import io.weldaria.terminalsdk.data.dto.MobileLogin
import io.weldaria.terminalsdk.data.dto.OtpResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.PosServiceApi
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.SendOTPMobileListener
import io.weldaria.terminalsdk.listeners.failures.OTPMobileFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

internal class SendOTPMobileUseCase(
    private val serverSwitcher: ServerSwitcher<PosServiceApi>,
    private val context: Context
) {
    suspend operator fun invoke(
        mobileLogin: MobileLogin,
        sendOTPMobileListener: SendOTPMobileListener
    ) {
        val response: ApiResponse<OtpResponse> = try {
            ApiResponse.Success(withContext(Dispatchers.IO) {
                // The API service is fetched from serverSwitcher on every call rather than kept in
                // a field.
                serverSwitcher.getApiService().mobileSendOTP(mobileLogin)
            })
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only the host and encoded path are kept, so query parameters never reach the
            // breadcrumb; a non-HTTP error yields null and the url part is left out.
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
            CrashReportingHelper.addBreadcrumb("http", message, "ERROR")
            // Client errors (4xx) are not reported as crashes
            if (httpException != null) {
                val code = httpException.code()
                // For example, 404 is skipped, while 500 or 302 is captured.
                if (code < 400 || code >= 500) {
                    CrashReportingHelper.captureException(e)
                }
            } else {
                CrashReportingHelper.captureException(e)
            }
            // resolveError turns the throwable into the request exception that the failure branch
            // reads below.
            ApiResponse.Error(resolveError(e))
        }

        if (response is ApiResponse.Success) {
            // Main.immediate runs the callback without re-dispatching when the caller is already
            // on the main thread.
            withContext(Dispatchers.Main.immediate) {
                sendOTPMobileListener.onSendOTPMobileSuccess(response.items)
            }
        } else if (response is ApiResponse.Error) {
            withContext(Dispatchers.Main.immediate) {
                val exception = response.requestException
                if (LoggerEnabler.enableLogs) {
                    Timber.d("Error in sendOTP: ${exception.message}")
                    Timber.d("Error in sendOTP: ${exception.messageError}")
                    Timber.d("Error in sendOTP: ${exception.localizedMessage}")
                }
                // The message joins the English error and solution texts with ", ".
                sendOTPMobileListener.onSendOTPMobileFailure(
                    OTPMobileFailure.AuthenticationFailure(
                        exception.messageError.error.english + ", " + exception.messageError.solution.english
                    )
                )
                // This is called after the failure callback, so the listener receives both, in
                // that order.
                sendOTPMobileListener.onWeldariaException(exception)
            }
        }
    }
}
