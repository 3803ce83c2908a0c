/*
 * Returns the value of whichever input finishes first with a success, or null if the race ends in
 * failure. Each input gets a watcher coroutine that reports to one shared CompletableDeferred, and
 * the first success also cancels every input.
 */
package io.weldaria.terminalsdk.utils

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

internal suspend fun <T> awaitFastestResponse(deferredList: List<Deferred<Result<T>>>): T? {

    // supervisorScope keeps one watcher's failure from cancelling the other watchers.
    return supervisorScope {

        val deferred = CompletableDeferred<T>()

        for (item in deferredList) {
            launch {
                val result = item.await()
                if (result.isSuccess) {
                    if (deferred.isCompleted.not()) {
                        deferred.complete(result.getOrThrow())
                        deferredList.forEach {
                            it.cancel()
                        }
                    }
                } else {
                    // A failure ends the race only once all inputs are done, so earlier failures
                    // still leave later successes a chance.
                    if (deferredList.all { it.isCompleted }) {
                        deferred.completeExceptionally(
                            result.exceptionOrNull() ?: RuntimeException("All coroutines failed")
                        )
                    }
                }
            }
        }
        try {
            deferred.await()
        } catch (
            e: Throwable
        ) {
            return@supervisorScope null
        }

    }
}
