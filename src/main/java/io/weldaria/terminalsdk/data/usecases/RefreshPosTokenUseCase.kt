package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.PosServiceApi
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TokenRefreshCoordinator
import io.weldaria.terminalsdk.data.remote.safeApiCall
import io.weldaria.terminalsdk.utils.AuthenticationException

/**
 * Refreshes the active user's POS tokens (POST terminals/v1/refresh with the user's refresh token)
 * and stores the new ones. One refresh runs at a time per user; callers queued behind a finished
 * refresh of the same tokens return without repeating it.
 */
class RefreshPosTokenUseCase(
    private val serverSwitcher: ServerSwitcher<PosServiceApi>,
    private val sharedPreferences: TerminalSharedPreferences,
) {
    suspend operator fun invoke(): Result<Unit> {
        val staleToken = sharedPreferences.getPosAccessToken()
        return TokenRefreshCoordinator.singleFlight(
            "pos:${sharedPreferences.getPosRefreshToken()}",
            { sharedPreferences.getPosAccessToken() != staleToken },
        ) {
            if (sharedPreferences.getPosRefreshToken().isBlank()) {
                return@singleFlight Result.failure(AuthenticationException())
            }
            when (val response = safeApiCall { serverSwitcher.getApiService().refreshPosToken() }) {
                is ApiResponse.Success -> {
                    sharedPreferences.savePosCredentials(response.items.auth)
                    Result.success(Unit)
                }
                is ApiResponse.Error -> Result.failure(response.requestException)
            }
        }
    }
}
