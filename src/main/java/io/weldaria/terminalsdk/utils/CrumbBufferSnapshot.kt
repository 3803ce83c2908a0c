/*
 * Copies the shared crumb buffer while holding its lock, so callers get a fixed list that later
 * writes cannot change.
 */
package io.weldaria.terminalsdk.utils

import org.json.JSONObject

/** Wraps [CrashReportingHelper.crumbBufferFallback] (synchronized copy) as an `() -> List`. */
internal object CrumbBufferSnapshot
    : Function0<List<JSONObject>> {
    override fun invoke(): List<JSONObject> = synchronized(CrashReportingHelper.crumbBufferFallback) {
        CrashReportingHelper.crumbBufferFallback.toList()
    }
}
