/*
 * Holds a process-wide concurrent map from string keys to callback pairs; callers register, fetch
 * by key, then clear the entry.
 */
package io.weldaria.softpos.reader_ui.utils

import android.app.Activity
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

object CallbackRegistry {
    private val callbacks = ConcurrentHashMap<String, Pair<(Activity) -> Unit, (Int, Bundle?) -> Unit>>()

    fun register(key: String, onCreate: (Activity) -> Unit, onFinish: (Int, Bundle?) -> Unit) {
        // Registering an existing key replaces its earlier pair.
        callbacks[key] = onCreate to onFinish
    }

    fun get(key: String): Pair<(Activity) -> Unit, (Int, Bundle?) -> Unit>? = callbacks[key]

    fun clear(key: String) {
        callbacks.remove(key)
    }
}
