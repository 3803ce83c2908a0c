/*
 * Races a list of Deferred<Result<Any>>: one launched watcher per deferred awaits it, and the
 * first success completes a shared CompletableDeferred and cancels every deferred. A failure
 * completes it exceptionally only when no deferred is still pending or successful. race returns
 * the winning value, or null when that deferred fails.
 */
package io.weldaria.softpos.trustsdk.common.remote

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

class RaceDeferredsCoroutine(private val deferreds: List<Deferred<Result<Any>>>) {

    suspend fun race(scope: CoroutineScope): Any? {
        val finish = CompletableDeferred<Any>()

        deferreds.forEach { deferred ->
            scope.launch { onSuccess(deferred, finish, deferreds) }
        }

        return try {
            finish.await()
        } catch (e: Throwable) {
            null
        }
    }

    private suspend fun onSuccess(
        deferred: Deferred<Result<Any>>,
        finish: CompletableDeferred<Any>,
        deferreds: List<Deferred<Result<Any>>>
    ) {
        val result = deferred.await()
        if (result.isSuccess) {
            if (!finish.isCompleted) {
                finish.complete(result.getOrThrow())
                // Cancelling after complete leaves finish's value intact, and cancelling the
                // already completed winner has no effect.
                deferreds.forEach { it.cancel() }
            }
        } else {
            // Check if all failed: a completed success still counts, as its coroutine may not have run yet
            val remaining = deferreds.count { !it.isCompleted || it.await().isSuccess }
            if (remaining == 0) {
                finish.completeExceptionally(result.exceptionOrNull() ?: RuntimeException("All coroutines failed"))
            }
        }
    }
}
