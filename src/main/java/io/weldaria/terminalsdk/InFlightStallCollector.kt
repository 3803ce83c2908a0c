/*
 * Follows the reader's transaction-state flow and does two separate jobs on each emission. On
 * Success or Error it closes out the current in-flight intent: it records the intent as awaiting
 * release, starts the release invariant check, and then clears the correlation tags. It also
 * tracks the class of the latest blocking state through the previousInFlight and enteredAt refs.
 * The caller owns these refs, and they must survive between emissions. When that class changes,
 * the collector logs how long the old state lasted, replaces the stall watchdog and refreshes the
 * in-flight marker.
 */
package io.weldaria.terminalsdk

import android.os.SystemClock

import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.utils.CrashReportingHelper

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class InFlightStallCollector(
    private val terminal: Terminal,
    private val previousInFlight: Ref.ObjectRef<UIStateManager.TransactionState?>,
    private val enteredAt: Ref.LongRef,
    private val scope: CoroutineScope,
) : FlowCollector<UIStateManager.TransactionState> {
    override suspend fun emit(state: UIStateManager.TransactionState) {
        val nowSuccess = state is UIStateManager.TransactionState.Success
        val nowTerminal = nowSuccess || state is UIStateManager.TransactionState.Error
        if (nowTerminal) {
            val mark = Terminal.currentInFlightIntentId
            val token = mark?.let { PurchaseSlotRegistry.normalizeKey(it) }
            // Nothing is recorded unless the id exists, normalizes to a token, and that token is
            // still registered in inFlightIntents; the tags below are cleared in every terminal
            // case.
            if (mark != null && token != null && Terminal.inFlightIntents.containsKey(token)) {
                if (nowSuccess) {
                    terminal.markInFlightSubStage("approved-awaiting-delivery")
                }
                Terminal.terminalAwaitingRelease[token] =
                    Terminal.Companion.TerminalAwaitingRelease(
                        atMs = SystemClock.elapsedRealtime(),
                        approved = nowSuccess,
                    )
                terminal.launchTerminalReleaseInvariantCheck(token, mark)
            }
            terminal.clearCorrelationTags("intent_id", "amount", "transaction_type")
        }
        val nowInFlight =
            state.takeIf { terminal.isBlockingReaderDismissTransactionState(it) }
        // Compares classes, not instances, so repeated emissions of the same blocking state keep
        // the original enteredAt and watchdog; two non-blocking states in a row compare as null ==
        // null and do nothing.
        if (nowInFlight?.let { it::class } != previousInFlight.element?.let { it::class }) {
            previousInFlight.element?.let { left ->
                val duration = SystemClock.elapsedRealtime() - enteredAt.element
                try {
                    CrashReportingHelper.addBreadcrumb(
                        "stall",
                        "stall: ${left::class.simpleName} resolved after ${duration}ms -> " +
                            "${state::class.simpleName}",
                        "INFO",
                    )
                } catch (_: Throwable) {}
            }
            // Cancelled before any replacement so at most one watchdog belongs to this collector
            // at a time.
            terminal.stallWatchdogJob?.cancel()
            if (nowInFlight != null) {
                enteredAt.element = SystemClock.elapsedRealtime()
                terminal.stallWatchdogJob =
                    terminal.launchStallWatchdog(
                        nowInFlight::class.simpleName ?: "InFlight",
                    )
            } else {
                terminal.stallWatchdogJob = null
            }
            terminal.refreshInFlightMarker()
        }
        // Updated on every emission, including ones that changed nothing.
        previousInFlight.element = nowInFlight
    }
}
