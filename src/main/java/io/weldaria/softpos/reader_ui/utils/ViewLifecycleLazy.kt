/*
 * Caches a value built from a fragment's view, tied to that view's lifecycle. The first read while
 * a view exists runs the initializer and registers this object on the view lifecycle. ON_DESTROY
 * then clears the cache, so a read after the fragment gets a new view builds a fresh value.
 */
package io.weldaria.softpos.reader_ui.utils

import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Builds the value from the fragment's view and drops it when the view lifecycle is destroyed.
internal class ViewLifecycleLazy<T : Any>(
    private val fragment: Fragment,
    private val initializer: (View) -> T,
) : Lazy<T>, LifecycleEventObserver {

    private var cached: T? = null

    override val value: T
        get() = (cached ?: fragment.view?.let(initializer).also {
            cached = it
            fragment.viewLifecycleOwner.lifecycle.addObserver(this)
        }) as T

    override fun isInitialized(): Boolean = cached != null

    override fun toString(): String = cached.toString()

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            cached = null
        }
    }
}
