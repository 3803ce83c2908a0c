/*
 * Polls a backend QR-status endpoint for one intent until a final status, repeated failures,
 * cancellation or a two-minute deadline ends the loop, and returns the result as an Outcome. Each
 * pass runs one request on the IO dispatcher. A non-null result either ends polling or is reported
 * through the Listener. Errors and empty results count toward a failure limit and are retried
 * after a growing backoff. The suspending listener is called inline, so a slow listener delays the
 * next poll.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.QrStatusEnvelope
import io.weldaria.terminalsdk.data.dto.QrStatusRequest
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.WeldariaException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

/**
 * Polls the QR status of an intent until it reaches a terminal status,
 * the retry budget is exhausted, or [TOTAL_TIMEOUT_MS] elapses.
 *
 * Owns no UI: callers translate [Outcome] and [Event]s into user-visible state.
 */
class PollQrStatusUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>
) {
    /**
     * Invoked between API requests so the caller can react to intermediate
     * states. Optional; defaults to no-op.
     */
    fun interface Listener {
        suspend fun onEvent(event: Event)
    }

    /**
     * Non-final progress signals, sent before polling continues.
     */
    sealed class Event {
        data class StatusUpdated(val status: QrStatusResponse) : Event()
        object WaitingForStatus : Event()
        object Retrying : Event()
    }

    /**
     * Every return path of invoke produces exactly one of these.
     */
    sealed class Outcome {
        data class Completed(val status: QrStatusResponse) : Outcome()
        data class Failed(val status: QrStatusResponse) : Outcome()
        data class Expired(val status: QrStatusResponse) : Outcome()
        data class Error(
            val message: String,
            val exception: WeldariaException? = null
        ) : Outcome()

        object TimedOut : Outcome()
    }

    /**
     * Only the network call switches to Dispatchers.IO, so listener events run in the caller's
     * coroutine context.
     */
    suspend operator fun invoke(
        intentId: String,
        listener: Listener = Listener { }
    ): Outcome {
        val start = System.currentTimeMillis()
        // The deadline is checked only at the top of the loop, so a request or delay that starts
        // before it may finish after start + 120000 ms.
        val deadline = start + TOTAL_TIMEOUT_MS
        var waitingForStatusDispatched = false
        var consecutiveFailures = 0
        // Doubles after each failed pass and resets on the next usable body, so retries wait 250
        // then 500 ms plus the 5000 ms interval, because the third failure returns before any
        // delay.
        var retryBackoffMs = 250L

        while (coroutineContext.isActive && System.currentTimeMillis() < deadline) {
            // Fires once: WaitingForStatus is sent on the first pass that begins 90000 ms or more
            // after start.
            if (!waitingForStatusDispatched &&
                System.currentTimeMillis() - start >= WAITING_FOR_STATUS_TIMEOUT_MS
            ) {
                listener.onEvent(Event.WaitingForStatus)
                waitingForStatusDispatched = true
            }

            val response: ApiResponse<QrStatusEnvelope> = try {
                ApiResponse.Success(withContext(Dispatchers.IO) {
                    val request = QrStatusRequest(intentId = intentId)
                    serverSwitcher.getApiService().qrStatus(request)
                })
            } catch (e: Throwable) {
                // Rethrowing keeps coroutine cancellation from being counted as a failed request.
                if (e is CancellationException) throw e
                val httpException = e as? HttpException
                // Host and encoded path only, so the breadcrumb carries no query string.
                val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
                val breadcrumb = buildString {
                    append("safeApiCall failed: ")
                    append(e.javaClass.simpleName)
                    if (url != null) {
                        append(" url=").append(url)
                    }
                    if (httpException != null) {
                        append(" code=").append(httpException.code())
                    }
                }
                CrashReportingHelper.addBreadcrumb("http", breadcrumb, "ERROR")
                // Client errors (4xx) are not reported as crashes.
                if (httpException == null || httpException.code() !in 400..499) {
                    CrashReportingHelper.captureException(e)
                }
                ApiResponse.Error(resolveError(e))
            }

            when (response) {
                is ApiResponse.Success -> {
                    val body: QrStatusResponse? = response.items.result
                    // A success with no result counts like a failed request but does not reset the
                    // backoff.
                    if (body == null) {
                        consecutiveFailures++
                        listener.onEvent(Event.Retrying)
                        if (consecutiveFailures >= MAX_RETRY_ATTEMPTS) {
                            return Outcome.Error("qr-status response missing result")
                        }
                        // Back off before retrying, then poll again immediately.
                        delay(retryBackoffMs)
                        retryBackoffMs *= 2
                        delay(SHORT_POLL_INTERVAL_MS)
                        continue
                    } else {
                        // Only a usable body clears the failure count, so failures must come
                        // back-to-back to reach the limit.
                        consecutiveFailures = 0
                        retryBackoffMs = 250L
                        // Statuses other than the listed five keep polling without sending any
                        // event.
                        when (body.status) {
                            QrStatusResponse.Status.COMPLETED -> return Outcome.Completed(body)
                            QrStatusResponse.Status.FAILED -> return Outcome.Failed(body)
                            QrStatusResponse.Status.EXPIRED -> return Outcome.Expired(body)
                            QrStatusResponse.Status.ENQUIRING,
                            QrStatusResponse.Status.PROCESSING -> listener.onEvent(Event.StatusUpdated(body))
                            else -> Unit
                        }
                    }
                }

                is ApiResponse.Error -> {
                    consecutiveFailures++
                    listener.onEvent(Event.Retrying)
                    if (LoggerEnabler.enableLogs) {
                        Timber.tag("QRCheck").d("qr-status error: ${response.requestException.message}")
                    }
                    // With a limit of 3, the third failure in a row returns here, with no further
                    // delay.
                    if (consecutiveFailures >= MAX_RETRY_ATTEMPTS) {
                        return Outcome.Error(
                            message = response.requestException.messageError.error.english
                                ?: "qr-status request failed",
                            exception = response.requestException
                        )
                    }
                    // Back off before retrying, then poll again immediately.
                    delay(retryBackoffMs)
                    retryBackoffMs *= 2
                    delay(SHORT_POLL_INTERVAL_MS)
                    continue
                }
            }

            // Example: a poll that ends at 30000 ms waits 10000 ms, and one that ends at 85000 ms
            // waits 5000 ms, so polling speeds up after 80000 ms.
            val elapsed = System.currentTimeMillis() - start
            val interval = if (elapsed >= SHORT_POLL_THRESHOLD_MS) SHORT_POLL_INTERVAL_MS
                           else LONG_POLL_INTERVAL_MS
            delay(interval)
        }

        // Reached when the deadline passes or the coroutine is no longer active.
        return Outcome.TimedOut
    }

    companion object {
        const val TOTAL_TIMEOUT_MS = 2 * 60_000L
        const val WAITING_FOR_STATUS_TIMEOUT_MS = 90_000L
        const val SHORT_POLL_INTERVAL_MS = 5_000L
        const val LONG_POLL_INTERVAL_MS = 10_000L
        const val SHORT_POLL_THRESHOLD_MS = 80_000L
        private const val MAX_RETRY_ATTEMPTS = 3
    }
}
