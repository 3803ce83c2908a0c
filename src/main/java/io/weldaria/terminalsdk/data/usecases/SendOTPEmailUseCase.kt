/*
 * Requests a one-time password for an email login through the API service that the server switcher
 * returns, and wraps the outcome in an ApiResponse. Any throwable becomes an error result. Before
 * that, a breadcrumb is logged, and the throwable is captured as a crash unless it is an HTTP 4xx.
 * The listener is then called on the main thread.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.EmailLogin
import io.weldaria.terminalsdk.data.dto.OtpResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.PosServiceApi
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.SendOTPEmailListener
import io.weldaria.terminalsdk.listeners.failures.OTPEmailFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class SendOTPEmailUseCase internal constructor(private val serverSwitcher: ServerSwitcher<PosServiceApi>) {
    suspend operator fun invoke(emailLogin: EmailLogin, sendOTPEmailListener: SendOTPEmailListener) {

        val response: ApiResponse<OtpResponse> = try {
            ApiResponse.Success(withContext(Dispatchers.IO) {
                // The service is fetched inside the IO block on every call, so each invocation
                // uses whatever the switcher returns at that moment.
                val posServiceApi = serverSwitcher.getApiService()
                posServiceApi.emailSendOTP(emailLogin)
            })
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Only the host and encoded path are kept, so query strings never reach the
            // breadcrumb; for non-HTTP throwables url stays null and is skipped.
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
            // Client errors (4xx) are expected responses and are not reported as crashes
            if (httpException == null || httpException.code() !in 400..499) {
                // A 500 or any non-HTTP throwable is captured, while a 404 leaves only the
                // breadcrumb.
                CrashReportingHelper.captureException(e)
            }
            ApiResponse.Error(resolveError(e))
        }

        when (response) {
            is ApiResponse.Success -> {
                // Main.immediate skips re-dispatching when the caller is already on the main
                // thread.
                withContext(Dispatchers.Main.immediate) {
                    sendOTPEmailListener.onSendOTPEmailSuccess(response.items)
                }
            }

            is ApiResponse.Error -> {
                withContext(Dispatchers.Main.immediate) {
                    // The English error and solution texts are joined with a comma, and the same
                    // exception then also goes to onWeldariaException, so failure triggers two
                    // callbacks.
                    sendOTPEmailListener.onSendOTPEmailFailure(
                        OTPEmailFailure.AuthenticationFailure(
                            "${response.requestException.messageError.error.english}, ${response.requestException.messageError.solution.english}"
                        )
                    )
                    sendOTPEmailListener.onWeldariaException(response.requestException)
                }
            }
        }
    }
}
