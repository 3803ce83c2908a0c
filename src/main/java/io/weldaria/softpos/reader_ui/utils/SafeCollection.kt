/*
 * Collects a flow in the owner's lifecycle scope only while the owner is RESUMED, passing each
 * item to the suspend callback; collection stops when it drops below RESUMED and restarts on
 * resume.
 */
package io.weldaria.softpos.reader_ui.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

internal fun <T> Flow<T>.safeCollection(lifecycleOwner: LifecycleOwner, data: suspend (T) -> Unit) {
    lifecycleOwner.lifecycleScope.launch {
        this@safeCollection
            .flowWithLifecycle(lifecycle = lifecycleOwner.lifecycle, minActiveState = Lifecycle.State.RESUMED)
            .collect { data(it) }
    }
}
