/*
 * Turns the device-linking callback into the result of a suspended coroutine. On failure, the
 * continuation is resumed with a LinkDeviceException. On success, the terminal id, correlation
 * tags and a cached TerminalState are stored on the Terminal, the terminal is marked ready, and
 * the coroutine is then resumed normally.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.LinkDeviceCallBack
import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.utils.LinkDeviceException
import io.weldaria.terminalsdk.utils.LoggerEnabler
import kotlinx.coroutines.CancellableContinuation
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class TerminalLinkDeviceCallback(

    private val continuation: CancellableContinuation<Unit>,
    private val terminal: Terminal

) : LinkDeviceCallBack {

    override fun onFailure(error: WeldaRiaError) {
        if (LoggerEnabler.enableLogs) Timber.tag("LinkDevice").d("Linking failed: $error")
        // Skips resuming once the continuation has been cancelled or has already completed.
        if (continuation.isActive) {
            // A null error message becomes "Unknown error".
            continuation.resumeWithException(
                LinkDeviceException(error.message ?: "Unknown error")
            )
        }
    }

    override fun onSuccess(terminalId: String) {

        terminal.mTerminalId = terminalId
        terminal.setCorrelationTag("terminal_id", terminal.tid)
        terminal.setCorrelationTag("terminal_uuid", terminal.terminalUUID)

        // Cache terminal state for the active reader core
        Terminal.terminalStates[terminal.terminalUUID] = Terminal.TerminalState(
            terminal.activeReaderCore,
            true,
            true,
            terminalId
        )

        if (LoggerEnabler.enableLogs) Timber.tag("LinkDevice").d("Linking successful: $terminalId")

        // Set before resuming, so the awaiting coroutine sees a ready terminal.
        terminal.isReady = true

        if (continuation.isActive) {
            continuation.resume(Unit)
        }
    }
}
