package io.weldaria.terminalsdk.utils

import android.content.Context
import io.weldaria.terminalsdk.NetworkConfiguration

/**
 * What one Retrofit client of the SDK is built from (see RetrofitNetwork): the network path, the
 * bearer token of its @Authenticated calls, and the refresh run when such a call gets a 401.
 *
 * The backend's address is not part of it: every client takes it from the one setting
 * [apiBaseUrl], which the host app (or a test, pointing at a local server) sets before the SDK
 * builds its clients.
 *
 * @param context Used by the Connection-Info header and the cellular network path; null leaves
 *   both out.
 * @param accessToken The bearer token of @Authenticated calls, read on every call.
 * @param refreshToken The bearer token of the refresh call itself.
 * @param refresh Refreshes the tokens after a 401, given the Authorization header that was refused.
 */
class NetworkClientConfig(
    val context: Context? = null,
    val networkConfiguration: NetworkConfiguration = NetworkConfiguration.DEFAULT,
    val accessToken: () -> String? = { null },
    val refreshToken: () -> String? = { null },
    val refresh: (suspend (authHeader: String?) -> Result<Unit>)? = null,
    val timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS,
) {
    companion object {
        const val DEFAULT_TIMEOUT_SECONDS = 60L

        /**
         * The backend's base URL (scheme, host, port and base path, e.g. "http://127.0.0.1:8080/"),
         * the only place the SDK's clients take it from. The code names no backend host of its
         * own: a client built while this is unset fails with IllegalStateException.
         */
        @JvmStatic
        @Volatile
        var apiBaseUrl: String? = null

        internal fun requireBaseUrl(): String {
            val url = apiBaseUrl?.trim()
            check(!url.isNullOrEmpty()) { "NetworkClientConfig.apiBaseUrl is not set" }
            return if (url.endsWith("/")) url else "$url/"
        }
    }
}
