package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.data.dto.EmailLogin
import io.weldaria.terminalsdk.data.dto.MobileLogin
import io.weldaria.terminalsdk.data.dto.OtpResponse
import io.weldaria.terminalsdk.data.dto.RefreshPosToken
import io.weldaria.terminalsdk.data.dto.TerminalResponse
import io.weldaria.terminalsdk.data.dto.TrackerLogs
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Relative path with no leading slash, so Retrofit appends it to the base URL's path.
 */
const val POS_REFRESH_ENDPOINT = "terminals/v1/refresh"

// POS (user) endpoints
const val POS_EMAIL_OTP_ENDPOINT = "terminals/v1/auth/otp/email"
const val POS_MOBILE_OTP_ENDPOINT = "terminals/v1/auth/otp/mobile"
const val POS_TERMINAL_ENDPOINT = "terminals/v1/terminals/{tid}"
const val POS_LOGS_ENDPOINT = "terminals/v1/logs"

/** The user-level (POS) service: log-in OTPs, the user's terminals, trace logs, token refresh. */
interface PosServiceApi {

    @POST(POS_EMAIL_OTP_ENDPOINT)
    suspend fun emailSendOTP(@Body emailLogin: EmailLogin): OtpResponse

    @POST(POS_MOBILE_OTP_ENDPOINT)
    suspend fun mobileSendOTP(@Body mobileLogin: MobileLogin): OtpResponse

    @GET(POS_TERMINAL_ENDPOINT)
    @Authenticated
    suspend fun getTerminalByTid(@Path("tid") tid: String): TerminalResponse

    @POST(POS_LOGS_ENDPOINT)
    @Authenticated
    suspend fun postLogs(@Body logs: TrackerLogs)

    // Sent with the user's refresh token as bearer.
    @POST(POS_REFRESH_ENDPOINT)
    @Authenticated
    suspend fun refreshPosToken(): RefreshPosToken
}
