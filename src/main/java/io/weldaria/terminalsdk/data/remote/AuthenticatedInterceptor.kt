package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.utils.NetworkClientConfig
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.Invocation
import retrofit2.http.POST

/**
 * Adds "Authorization: Bearer <token>" to the calls of @Authenticated methods: the refresh token
 * for the refresh endpoints, the access token for the rest. When such a call (not a refresh) gets
 * a 401, the config's refresh runs once and, if it succeeds, the call is sent again with the new
 * access token.
 */
internal class AuthenticatedInterceptor(private val config: NetworkClientConfig) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val method = request.tag(Invocation::class.java)?.method()
        if (method == null || !method.isAnnotationPresent(Authenticated::class.java)) {
            return chain.proceed(request)
        }
        val path = method.getAnnotation(POST::class.java)?.value
        val isRefresh = path == TRANSACTION_REFRESH_ENDPOINT || path == POS_REFRESH_ENDPOINT
        val sent = request.withBearer(if (isRefresh) config.refreshToken() else config.accessToken())
        val response = chain.proceed(sent)
        val refresh = config.refresh
        if (response.code != 401 || isRefresh || refresh == null) return response

        val refreshed = runBlocking { refresh(sent.header(AUTHORIZATION)) }
        if (refreshed.isFailure) return response
        response.close()
        return chain.proceed(request.withBearer(config.accessToken()))
    }

    private fun Request.withBearer(token: String?): Request =
        if (token.isNullOrBlank()) this else newBuilder().header(AUTHORIZATION, "Bearer $token").build()

    private companion object {
        const val AUTHORIZATION = "Authorization"
    }
}
