package io.weldaria.terminalsdk

import android.os.SystemClock
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.ReaderTelemetry
import kotlinx.coroutines.delay

// Reports an invariant violation if a transaction that reached a terminal state
// is still awaiting release 10s later. No-op when its entry was already removed.
suspend fun terminalReleaseInvariantCheck(intentKey: String, intentId: String) {
    // Grace period before the check; a release within these 10 seconds removes the entry and makes
    // this a no-op.
    delay(10_000)
    // remove claims the entry, so it is reported at most once here and never retried, even if
    // reporting below fails.
    val awaiting = Terminal.terminalAwaitingRelease.remove(intentKey) ?: return
    // Monotonic clock: an entry stamped at 5000 and checked at 15200 reports 10200ms.
    val ageMs = SystemClock.elapsedRealtime() - awaiting.atMs
    try {
        CrashReportingHelper.addBreadcrumb(
            "invariant",
            "invariant: terminal state reached but not released after ${ageMs}ms (intent_id=$intentId; approved=${awaiting.approved})",
            "ERROR"
        )
        CrashReportingHelper.captureMessage(
            if (awaiting.approved) "invariant: approved transaction not released (callback likely not delivered)"
            else "invariant: terminal transaction not released (callback likely not delivered)",
            "ERROR",
            mapOf("intent_id" to intentId, "approved" to awaiting.approved.toString(), "age_ms" to ageMs.toString())
        )
        ReaderTelemetry.captureStuckSnapshot("terminal state not released after ${ageMs}ms")
    } catch (_: Throwable) {
        // failures while reporting are ignored
    }
}
