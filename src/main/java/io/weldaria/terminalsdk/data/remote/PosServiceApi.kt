package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.data.dto.AuthResponse
import io.weldaria.terminalsdk.data.dto.ConnectData
import io.weldaria.terminalsdk.data.dto.DeviceToken
import io.weldaria.terminalsdk.data.dto.EmailLogin
import io.weldaria.terminalsdk.data.dto.JWTLoginData
import io.weldaria.terminalsdk.data.dto.LoginData
import io.weldaria.terminalsdk.data.dto.LoginSdkResponse
import io.weldaria.terminalsdk.data.dto.MobileLogin
import io.weldaria.terminalsdk.data.dto.OtpResponse
import io.weldaria.terminalsdk.data.dto.RefreshPosToken
import io.weldaria.terminalsdk.data.dto.TerminalResponse
import io.weldaria.terminalsdk.data.dto.TerminalsResponse
import io.weldaria.terminalsdk.data.dto.TrackerLogs
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Relative path with no leading slash, so Retrofit appends it to the base URL's path.
 */
const val POS_REFRESH_ENDPOINT = "terminals/v1/refresh"

// POS (user) endpoints
const val POS_EMAIL_OTP_ENDPOINT = "terminals/v1/auth/otp/email"
const val POS_MOBILE_OTP_ENDPOINT = "terminals/v1/auth/otp/mobile"
const val POS_TERMINAL_ENDPOINT = "terminals/v1/terminals/{tid}"
const val POS_LOGS_ENDPOINT = "terminals/v1/logs"
const val POS_VERIFY_ENDPOINT = "terminals/v1/auth/verify"
const val POS_JWT_LOGIN_ENDPOINT = "terminals/v1/auth/jwt"
const val POS_TERMINALS_ENDPOINT = "terminals/v1/terminals"
const val POS_CONNECT_ENDPOINT = "terminals/v1/terminals/{uuid}/connect"

/** The user-level (POS) service: log-in OTPs, the user's terminals, trace logs, token refresh. */
interface PosServiceApi {

    @POST(POS_EMAIL_OTP_ENDPOINT)
    suspend fun emailSendOTP(@Body emailLogin: EmailLogin): OtpResponse

    @POST(POS_MOBILE_OTP_ENDPOINT)
    suspend fun mobileSendOTP(@Body mobileLogin: MobileLogin): OtpResponse

    /** Verifies an e-mail or SMS OTP; gives the user and the user's tokens. */
    @POST(POS_VERIFY_ENDPOINT)
    suspend fun verify(@Body loginData: LoginData): AuthResponse

    /** Logs a terminal in with the JWT the host's server issued; gives the terminal and its tokens. */
    @POST(POS_JWT_LOGIN_ENDPOINT)
    suspend fun jwtLogin(@Body jwtLoginData: JWTLoginData): LoginSdkResponse

    @GET(POS_TERMINALS_ENDPOINT)
    @Authenticated
    suspend fun getTerminals(@Query("page") page: Int, @Query("limit") limit: Int): TerminalsResponse

    /** Connects the user's terminal to this device; gives the terminal's transaction tokens. */
    @POST(POS_CONNECT_ENDPOINT)
    @Authenticated
    suspend fun connectTerminal(@Path("uuid") uuid: String, @Body deviceToken: DeviceToken): ConnectData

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
