package io.weldaria.terminalsdk.data.remote

import android.os.SystemClock
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp [Interceptor] that records a breadcrumb for every HTTP request/response.
 *
 * Logged fields: method, host, path (query string stripped), HTTP status, duration in ms,
 * and — on exception — the exception class and a redacted message. Response body and
 * request body are never logged here.
 */
class SentryNetworkInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val url = request.url
        // The query string is dropped here so parameters never reach breadcrumbs.
        val pathWithoutQuery = "${url.host}${url.encodedPath}"
        val method = request.method

        // elapsedRealtime is monotonic, so wall-clock changes cannot skew the duration.
        val startMs = SystemClock.elapsedRealtime()
        return try {
            val response = chain.proceed(request)
            val duration = SystemClock.elapsedRealtime() - startMs
            // Non-2xx responses are still returned unchanged; only the breadcrumb level differs.
            val level = if (response.isSuccessful) "INFO" else "WARNING"
            // Wrap breadcrumb calls in runCatching so a breadcrumb failure never
            // breaks the request.
            runCatching {
                CrashReportingHelper.addBreadcrumb(
                    category = "http",
                    message = "$method $pathWithoutQuery -> ${response.code} in ${duration}ms",
                    levelName = level,
                )
            }
            response
        } catch (e: Throwable) {
            val duration = SystemClock.elapsedRealtime() - startMs
            runCatching {
                CrashReportingHelper.addBreadcrumb(
                    category = "http",
                    message = "$method $pathWithoutQuery FAILED in ${duration}ms: " +
                        "${e.javaClass.simpleName}: ${SentryRedaction.redact(e.message)}",
                    levelName = "ERROR",
                )
            }
            // Rethrown so the caller sees the original failure; the interceptor only observes.
            throw e
        }
    }
}
