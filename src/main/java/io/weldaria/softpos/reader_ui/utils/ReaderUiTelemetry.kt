package io.weldaria.softpos.reader_ui.utils

import android.util.Log

/**
 * Lightweight logging hooks for the SoftPOS reader UI.
 *
 * By default this class only calls [Log]; integrators may assign [breadcrumbSink] / [warnSink]
 * to forward the same messages to any analytics or crash-reporting SDK.
 */
object ReaderUiTelemetry {
    private const val TAG = "ReaderUiTelemetry"

    @JvmStatic @Volatile var breadcrumbSink: ((String) -> Unit)? = null
    @JvmStatic @Volatile var warnSink: ((String) -> Unit)? = null

    @JvmStatic
    fun breadcrumb(message: String) {
        // When a sink is set, the message goes only to the sink, and Log is used only if the sink
        // throws.
        breadcrumbSink?.let { sink ->
            runCatching { sink(message) }.onFailure { Log.i(TAG, message) }
            // This returns from breadcrumb itself, since let is inline, so the default Log call
            // below is skipped.
            return
        }
        Log.i(TAG, message)
    }

    @JvmStatic
    fun warn(message: String) {
        warnSink?.let { sink ->
            runCatching { sink(message) }.onFailure { Log.w(TAG, message) }
            return
        }
        Log.w(TAG, message)
    }
}
