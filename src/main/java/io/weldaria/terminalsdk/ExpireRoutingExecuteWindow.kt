package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.utils.runOnMainThread

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

// Expires the routing execute window after one minute unless it was resolved in the meantime.
internal suspend fun expireRoutingExecuteWindow(
    window: Terminal.RoutingExecuteWindow,
    terminal: Terminal,
    intentId: String
) {
    try {
        delay(60_000L)
    } catch (_: CancellationException) {
        return
    }
    // Whichever path flips resolved first wins, and the losing path does nothing here.
    if (!window.resolved.compareAndSet(false, true)) return
    // The two-argument remove drops only this window, never a newer one under intentId.
    terminal.routingExecuteWindows.remove(intentId, window)
    runOnMainThread(RoutingExecuteTimeoutAction(terminal, intentId))
}
