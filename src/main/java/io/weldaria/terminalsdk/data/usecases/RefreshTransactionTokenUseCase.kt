/*
 * Refreshes the transaction access and refresh tokens for one terminal id and stores the new
 * credentials, reader token and VAS merchant in shared preferences. invoke runs on the IO
 * dispatcher and passes TokenRefreshCoordinator.singleFlight a key built from the terminal id, a
 * condition lambda and the refresh routine. The refresh reads the stored refresh token, calls the
 * refresh endpoint through the API from ServerSwitcher, and saves the response on success. Thrown
 * failures are retried recursively, except HTTP 4xx errors; error responses returned by
 * safeApiCallSync are not retried.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.Auth
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TokenRefreshCoordinator
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.safeApiCallSync
import io.weldaria.terminalsdk.utils.AuthenticationException
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.VasMerchantJwt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

class RefreshTransactionTokenUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
    private val sharedPreferences: TerminalSharedPreferences,
    private val tid: String
) {

    /**
     * Refresh the transaction token with single-flight deduplication keyed by terminal id.
     *
     * @param authHeader The auth header from the HTTP response.
     *
     * The refresh is skipped when the header is non-blank and no longer contains the
     * locally stored access token.
     */
    suspend fun invoke(authHeader: String? = ""): Result<Unit> = withContext(Dispatchers.IO) {
        // The key "txn:" plus tid groups calls for the same terminal; the first lambda is the skip
        // check described in the KDoc and the second performs the refresh.
        TokenRefreshCoordinator.singleFlight(
            "txn:$tid",
            {
                val accessToken = sharedPreferences.getTransactionAccessToken(tid)
                if (LoggerEnabler.enableLogs) {
                    Timber.d("Access token present: ${accessToken.isNotBlank()}")
                    Timber.d("Auth header present: ${!authHeader.isNullOrBlank()}")
                }

                // True only when all three checks hold; for example, header "Bearer abc" with
                // stored token "xyz" gives true, while a null or blank header, or a blank stored
                // token, always gives false.
                !authHeader.isNullOrBlank() && accessToken.isNotBlank() && !authHeader.contains(
                    accessToken,
                    ignoreCase = true
                )
            },
            { refreshTransactionToken() }
        )
    }

    private suspend fun refreshTransactionToken(
        remainingTries: Int = 10
    ): Result<Unit> {
        val refreshToken = sharedPreferences.getTransactionRefreshToken(tid)

        // Without a refresh token no network call is made; the breadcrumb call is wrapped so that
        // a reporting failure cannot prevent the AuthenticationException result.
        if (refreshToken.isBlank()) {
            if (LoggerEnabler.enableLogs) {
                Timber.w("Skipping transaction refresh: refresh token absent for $tid")
            }
            try {
                CrashReportingHelper.addBreadcrumb(
                    "refresh",
                    "skip transaction refresh: refresh token absent",
                    "WARNING"
                )
            } catch (_: Throwable) {
            }

            return Result.failure(AuthenticationException())
        }

        if (LoggerEnabler.enableLogs) {
            Timber.d("Refreshing Transaction token")
        }

        return try {
            val api = serverSwitcher.getApiService()
            val response = safeApiCallSync {
                api.refreshTokenCall().execute()
            }

            when (response) {
                is ApiResponse.Success -> {
                    if (LoggerEnabler.enableLogs) {
                        Timber.d("response received")
                        Timber.d("calling saveTerminalCredentials from RefreshTransactionTokenUseCase")
                    }
                    // Credentials are written first, so if saving the reader token or decoding the
                    // reader JWT later throws, the new tokens stay stored and the catch below
                    // retries the whole call.
                    sharedPreferences.saveTerminalCredentials(
                        Auth(
                            response.items.auth.access_token,
                            response.items.auth.refresh_token
                        ),
                        tid
                    )

                    sharedPreferences.saveReaderToken(response.items, tid)

                    // Decode the reader JWT to get the VAS merchant
                    val vasMerchant = VasMerchantJwt.decode(response.items.reader.token)
                    sharedPreferences.saveVasMerchant(tid, vasMerchant)

                    Result.success(Unit)
                }

                is ApiResponse.Error -> {
                    // Error results from safeApiCallSync end the call here without a retry; only
                    // thrown exceptions reach the catch.
                    return Result.failure(response.requestException)
                }
            }
        } catch (e: Throwable) {
            // Client errors in the 400–499 range fail immediately, without a retry.
            if (e is HttpException && e.code() in 400..499) {
                return Result.failure(e)
            }

            // Starting at 10 and counting down to 0 gives up to 11 attempts before the last
            // exception is returned.
            if (remainingTries <= 0) return Result.failure(e)

            return refreshTransactionToken(remainingTries - 1)
        }
    }
}
