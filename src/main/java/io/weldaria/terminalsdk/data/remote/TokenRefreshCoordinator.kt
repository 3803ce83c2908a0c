/*
 * Serializes token refreshes per key: callers with the same key share one mutex and run the
 * refresh only if no earlier holder already did. A reference count keeps each map entry while any
 * caller holds or awaits it, then removes it.
 */
package io.weldaria.terminalsdk.data.remote

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object TokenRefreshCoordinator {
    private class LockHolder {
        var refCount:Int = 0
        val mutex = Mutex()
    }

    /**
     * Ensures only one refresh runs per lock key at a time.
     */
    suspend  fun singleFlight(
        key: String,
        alreadyRefreshed: () -> Boolean,
        refresh: suspend () -> Result<Unit>,
    ): Result<Unit> {
        val holder = acquire(key)
        val mutex = holder.mutex
        return try {
            mutex.withLock {
                // Rechecked under the lock, so callers queued behind a finished refresh return
                // success without refreshing again.
                if (alreadyRefreshed()) return Result.success(Unit)
                refresh()
            }
        }  finally {
            release(key)
        }
    }

    private val locks = ConcurrentHashMap<String, LockHolder>()

    private fun acquire(key: String): LockHolder {
        return locks.compute(key) { _, holder ->
            val h = holder ?: LockHolder()
            h.refCount += 1
            h
        }!!
    }

    private fun release(key: String) {
        locks.compute(key) { _, holder ->
            if (holder == null) return@compute null
            holder.refCount -= 1
            if (holder.refCount <= 0) null else holder
        }
    }
}
