package io.weldaria.softpos.data.remote

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Awaits [probes] concurrently and returns the value of the first to resolve successfully, cancelling the rest.
 *
 * A failing probe only settles the result once no probe is still running, so a slower success is preferred
 * over a faster failure. Returns null when every probe failed.
 */
internal suspend fun CoroutineScope.raceForFirstSuccess(probes: List<Deferred<Result<String>>>): String? {
    // Settles once, and later complete calls have no effect.
    val first = CompletableDeferred<String>()
    val failures = AtomicInteger()
    probes.forEach { probe ->
        launch {
            val result = probe.await()
            if (result.isSuccess) {
                if (!first.isCompleted) {
                    first.complete(result.getOrThrow())
                    // Cancelling the winner too does nothing, as it has already completed.
                    probes.forEach { it.cancel() }
                }
            } else if (failures.incrementAndGet() == probes.size) {
                // Reached only once every probe has failed, and does nothing if a success
                // already settled the result.
                first.completeExceptionally(result.exceptionOrNull() ?: RuntimeException("All coroutines failed"))
            }
        }
    }
    // Any failure while waiting yields null.
    return try {
        first.await()
    } catch (e: Throwable) {
        null
    }
}
