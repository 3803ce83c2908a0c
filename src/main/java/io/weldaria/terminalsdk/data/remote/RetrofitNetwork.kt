/*
 * Each service getter builds a new Retrofit and OkHttpClient on every call, so each
 * NetworkClientConfig gets its own client around its own token lambdas. ServerSwitcher caches the
 * result. The client uses the config's timeout for connect, read and write. It then adds network
 * selection (only with a context), authentication and Sentry as application interceptors, and
 * wire-attempt logging as a network interceptor.
 */
package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.NetworkConfiguration
import io.weldaria.terminalsdk.utils.NetworkClientConfig
import io.weldaria.terminalsdk.utils.NetworkConfigurationManager
import io.weldaria.terminalsdk.utils.WeldariaCellularDns
import io.weldaria.terminalsdk.utils.WeldariaCellularSocketFactory
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the SDK's Retrofit services: base URL from NetworkClientConfig.apiBaseUrl, bodies through
 * statusAwareJson, and the interceptors in data/remote (network selection headers, bearer token and
 * refresh, wire-attempt and Sentry breadcrumbs). Under SIM_PREFERRED / SIM_ONLY, DNS and sockets go
 * through the cellular network (SIM_ONLY without falling back).
 */
internal object RetrofitNetwork : ITransactionNetwork, ITerminalCoreNetwork {

    override fun getTransactionServiceApi(networkClientConfig: NetworkClientConfig): TransactionServiceApi =
        retrofit(networkClientConfig).create(TransactionServiceApi::class.java)

    override fun getPosServiceApi(networkClientConfig: NetworkClientConfig): PosServiceApi =
        retrofit(networkClientConfig).create(PosServiceApi::class.java)

    /**
     * The base URL is read here, when the service is built.
     */
    private fun retrofit(config: NetworkClientConfig): Retrofit =
        Retrofit.Builder()
            .baseUrl(NetworkClientConfig.requireBaseUrl())
            .client(okHttpClient(config))
            .addConverterFactory(statusAwareJson.asConverterFactory("application/json".toMediaType()))
            .build()

    private fun okHttpClient(config: NetworkClientConfig): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(config.timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(config.timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(config.timeoutSeconds, TimeUnit.SECONDS)
        val context = config.context
        // Without a context, no selection interceptor, cellular DNS or socket factory is
        // installed, whatever networkConfiguration says.
        if (context != null) {
            builder.addInterceptor(NetworkSelectionInterceptor(context, config.networkConfiguration))
            if (config.networkConfiguration != NetworkConfiguration.DEFAULT) {
                // True only for SIM_PREFERRED. Any other non-DEFAULT value, such as SIM_ONLY,
                // passes false.
                val fallback = config.networkConfiguration == NetworkConfiguration.SIM_PREFERRED
                // The network is passed as a lambda rather than a fixed value, so each use can
                // read the current cellular network.
                builder.dns(WeldariaCellularDns({ NetworkConfigurationManager.currentCellularNetwork() }, fallback, context))
                builder.socketFactory(WeldariaCellularSocketFactory({ NetworkConfigurationManager.currentCellularNetwork() }, fallback, context))
            }
        }
        // Application interceptors run in the order they are added. The request
        // AuthenticatedInterceptor repeats after a refresh therefore passes again through Sentry
        // and, per network attempt, the wire-attempt interceptor.
        return builder
            .addInterceptor(AuthenticatedInterceptor(config))
            .addInterceptor(SentryNetworkInterceptor())
            .addNetworkInterceptor(HttpWireAttemptInterceptor())
            .build()
    }
}
