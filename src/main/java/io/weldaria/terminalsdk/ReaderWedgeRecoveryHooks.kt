/*
 * Connects reader-stage wedge recovery to a live Terminal. It decides whether a stage is still
 * stuck, dismisses the reader UI, delivers a timeout to the terminal and records the recovery.
 * Stage and dismiss-signal state are each read under their own lock.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.ReaderStageWedgeRecovery
import io.weldaria.terminalsdk.utils.runOnMainThread

/**
 * [ReaderStageWedgeRecovery.Hooks] backed by a running [Terminal].
 *
 * Breadcrumbs and messages are routed through [CrashReportingHelper].
 */
internal class ReaderWedgeRecoveryHooks(private val terminal: Terminal) : ReaderStageWedgeRecovery.Hooks {

    override fun isStillWedged(stage: String): Boolean {
        // Read under the shared watchdog lock, so the comparison sees the stage as the watchdog
        // last set it.
        val sameStage = synchronized(Terminal.readerStageWatchdogLock) { Terminal.readerStageWatchdogStage == stage }
        val registered = synchronized(terminal.readerDismissLock) { terminal.readerDismissSignal != null }
        // A read held in a transaction state that legitimately blocks reader dismissal is not a wedge.
        val blocking = terminal.isBlockingReaderDismissTransactionState(UIStateManager.transactionState.value)
        // A wedge needs all three conditions: the watchdog is still on this stage, a dismiss
        // signal is registered and no blocking transaction state is active.
        return sameStage && registered && !blocking
    }

    override fun cancelReaderRead() {
        runOnMainThread {
            // Dismissal runs on the main thread, and any exception it throws is swallowed by
            // runCatching.
            runCatching { terminal.activeReaderCore.dismissReaderUi() }
        }
    }

    /**
     * wedgedMs is shown in whole seconds by integer division, so 15999 ms reads as 15s. The
     * Boolean result is whatever notifyReaderTimeoutError returns.
     */
    override fun deliverTerminalTimeout(stage: String, wedgedMs: Long): Boolean =
        terminal.notifyReaderTimeoutError(
            "Reader timed out after ${wedgedMs / 1000}s (stage: $stage); transaction cancelled",
        )

    override fun onRecovered(stage: String, wedgedMs: Long, callbackDelivered: Boolean) {
        // An exception from crash reporting does not propagate out of onRecovered.
        runCatching {
            CrashReportingHelper.addBreadcrumb(
                category = "stall",
                message = "reader-wedge recovery: force-cancelled reader stuck in $stage >${wedgedMs / 1000}s; terminalCallbackDelivered=$callbackDelivered",
                levelName = "WARNING",
            )
            // Marker message reported for every auto-recovery.
            CrashReportingHelper.captureMessage(
                msg = "stuck-watchdog: reader-wedge auto-recovered ($stage)",
                levelName = "WARNING",
                extras = mapOf(
                    "marker" to "reader_wedge_recovered",
                    "stage" to stage,
                    "wedgedMs" to wedgedMs.toString(),
                    "terminalCallbackDelivered" to callbackDelivered.toString(),
                ),
            )
        }
    }
}
