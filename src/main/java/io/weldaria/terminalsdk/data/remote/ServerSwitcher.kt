package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.usecases.RefreshPosTokenUseCase
import io.weldaria.terminalsdk.data.usecases.RefreshTransactionTokenUseCase
import io.weldaria.terminalsdk.utils.NetworkClientConfig

/**
 * Hands out the Retrofit service [T] the use cases call. The service is built on first use, from
 * the base URL set in NetworkClientConfig.apiBaseUrl at that time, and then reused.
 */
class ServerSwitcher<T>(private val create: () -> T) {
    private val service: T by lazy { create() }

    fun getApiService(): T = service

    companion object {
        /**
         * The transaction service of terminal [tid]: its calls carry the terminal's access token,
         * and a 401 runs RefreshTransactionTokenUseCase once before the call is repeated.
         */
        fun forTerminal(
            config: NetworkClientConfig,
            sharedPreferences: TerminalSharedPreferences,
            tid: String,
        ): ServerSwitcher<TransactionServiceApi> {
            lateinit var switcher: ServerSwitcher<TransactionServiceApi>
            val clientConfig = NetworkClientConfig(
                context = config.context,
                networkConfiguration = config.networkConfiguration,
                accessToken = { sharedPreferences.getTransactionAccessToken(tid) },
                refreshToken = { sharedPreferences.getTransactionRefreshToken(tid) },
                refresh = { header -> RefreshTransactionTokenUseCase(switcher, sharedPreferences, tid).invoke(header) },
                timeoutSeconds = config.timeoutSeconds,
            )
            switcher = ServerSwitcher { RetrofitNetwork.getTransactionServiceApi(clientConfig) }
            return switcher
        }

        /**
         * The POS (user) service: its calls carry the active user's access token, and a 401 runs
         * RefreshPosTokenUseCase once before the call is repeated.
         */
        fun forUser(
            config: NetworkClientConfig,
            sharedPreferences: TerminalSharedPreferences,
        ): ServerSwitcher<PosServiceApi> {
            lateinit var switcher: ServerSwitcher<PosServiceApi>
            val clientConfig = NetworkClientConfig(
                context = config.context,
                networkConfiguration = config.networkConfiguration,
                accessToken = { sharedPreferences.getPosAccessToken() },
                refreshToken = { sharedPreferences.getPosRefreshToken() },
                refresh = { RefreshPosTokenUseCase(switcher, sharedPreferences)() },
                timeoutSeconds = config.timeoutSeconds,
            )
            switcher = ServerSwitcher { RetrofitNetwork.getPosServiceApi(clientConfig) }
            return switcher
        }
    }
}
