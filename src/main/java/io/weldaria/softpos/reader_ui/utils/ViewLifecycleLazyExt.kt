/*
 * Lets a fragment declare a property with by viewLifecycleLazy { view -> ... }, backed by
 * ViewLifecycleLazy.
 */
@file:JvmName("ViewLifecycleLazyKt")

package io.weldaria.softpos.reader_ui.utils

import android.view.View

import androidx.fragment.app.Fragment

internal fun <T : Any> Fragment.viewLifecycleLazy(
    initializer: (View) -> T,
): Lazy<T> = ViewLifecycleLazy(this, initializer)
