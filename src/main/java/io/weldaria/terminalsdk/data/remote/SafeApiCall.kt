package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.utils.CrashReportingHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Response

/**
 * Wraps an async suspend call. Returns [ApiResponse.Success] when the call succeeds
 * and [ApiResponse.Error] when it fails.
 *
 * 4xx HttpExceptions are not captured as exceptions; 5xx and non-HTTP exceptions are.
 */
suspend fun <T> safeApiCall(
    call: suspend () -> T,
): ApiResponse<T> = try {
    // The call runs on the IO dispatcher, so blocking work inside it stays off the caller's
    // thread.
    val body = withContext(Dispatchers.IO) { call() }
    ApiResponse.Success(body)
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    // Null for non-HTTP failures such as network or parsing errors, so the breadcrumb then carries
    // no url or code.
    val http = e as? HttpException
    // Host and path of the failing request, so reports identify which endpoint failed.
    val failingUrl = http?.response()?.raw()?.request?.url?.let { url ->
        "${url.host}${url.encodedPath}"
    }
    // Breadcrumb for debuggability
    val crumbMsg = buildString {
        append("safeApiCall failed: ")
        append(e.javaClass.simpleName)
        if (failingUrl != null) append(" url=").append(failingUrl)
        if (http != null) append(" code=").append(http.code())
    }
    CrashReportingHelper.addBreadcrumb("http", crumbMsg, "ERROR")
    // 4xx responses only leave a breadcrumb; 5xx and non-HTTP failures are also reported as
    // exceptions.
    if (http == null || http.code() !in 400..499) {
        CrashReportingHelper.captureException(e)
    }
    ApiResponse.Error(resolveError(e))
}

/**
 * Synchronous variant for blocking calls.
 */
fun <T> safeApiCallSync(
    call: () -> Response<T>,
): ApiResponse<T> = try {
    val response = call()
    val body = response.body()
    // A successful status with a null body, as with 204, still yields an Error.
    if (response.isSuccessful && body != null) {
        ApiResponse.Success(body)
    } else {
        // Returned rather than thrown, so this path adds no breadcrumb and no crash report.
        ApiResponse.Error(resolveError(HttpException(response)))
    }
} catch (e: Throwable) {
    val http = e as? HttpException
    val failingUrl = http?.response()?.raw()?.request?.url?.let { url ->
        "${url.host}${url.encodedPath}"
    }
    val crumbMsg = buildString {
        append("safeApiCallSync failed: ")
        append(e.javaClass.simpleName)
        if (failingUrl != null) append(" url=").append(failingUrl)
        if (http != null) append(" code=").append(http.code())
    }
    CrashReportingHelper.addBreadcrumb("http", crumbMsg, "ERROR")
    if (http == null || http.code() !in 400..499) {
        CrashReportingHelper.captureException(e)
    }
    ApiResponse.Error(resolveError(e))
}
