/*
 * Wraps each OkHttp call. It times chain.proceed, records one breadcrumb per attempt, and on a
 * thrown failure may also send a warning message before rethrowing the same throwable. Every
 * reporting call sits in runCatching, so a failure inside CrashReportingHelper never replaces the
 * response or the original exception.
 */
package io.weldaria.terminalsdk.data.remote

import android.os.SystemClock
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Records every wire attempt (success + failure) as a breadcrumb.
 * When a mutating request to a transactional path fails after being sent
 * (server may have committed), a warning message is also captured.
 */
internal class HttpWireAttemptInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        val target = "${url.host}${url.encodedPath}"
        val method = request.method
        // Monotonic clock, so elapsed times are not skewed by wall-clock changes.
        val startMs = SystemClock.elapsedRealtime()

        return try {
            val response = chain.proceed(request)
            val elapsed = SystemClock.elapsedRealtime() - startMs
            runCatching {
                CrashReportingHelper.addBreadcrumb(
                    category = "http-wire",
                    message = "wire $method $target -> ${response.code} in ${elapsed}ms",
                    levelName = if (response.isSuccessful) "INFO" else "WARNING",
                )
            }
            response
        } catch (t: Throwable) {
            val elapsed = SystemClock.elapsedRealtime() - startMs
            runCatching {
                CrashReportingHelper.addBreadcrumb(
                    category = "http-wire",
                    message = "wire $method $target FAILED in ${elapsed}ms: ${t::class.java.simpleName}",
                    levelName = "ERROR",
                )
            }
            runCatching {
                // Only POST, PUT or PATCH to a transactional-looking path triggers the message; a
                // failed POST to /v1/refunds/7 does, but a failed GET there does not.
                if (isMutating(method) && isTransactional(url.encodedPath)) {
                    CrashReportingHelper.captureMessage(
                        "http-wire: mutating request failed after send; server may have committed",
                        levelName = "WARNING",
                        extras = mapOf(
                            "method" to method,
                            "target" to target,
                            "exception" to t::class.java.simpleName,
                            "message" to SentryRedaction.redact(t.message),
                            "elapsed_ms" to elapsed.toString(),
                        ),
                    )
                }
            }
            throw t
        }
    }

    private fun isMutating(method: String): Boolean =
        method.equals("POST", ignoreCase = true) ||
            method.equals("PUT", ignoreCase = true) ||
            method.equals("PATCH", ignoreCase = true)

    private fun isTransactional(path: String): Boolean {
        // Lowercased substring checks, so /Purchase/ and /transactions both match, as would any
        // path that merely contains one of these words.
        val p = path.lowercase()
        return p.contains("intents") ||
            p.contains("purchase") ||
            p.contains("reconcile") ||
            p.contains("reverse") ||
            p.contains("refund") ||
            p.contains("transaction")
    }
}
