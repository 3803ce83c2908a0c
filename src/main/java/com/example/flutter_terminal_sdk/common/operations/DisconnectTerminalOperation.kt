/*
 * Disconnects the provider's current terminal and reports the outcome once. The terminal comes
 * from provider.currentTerminal, not from the arguments. The SDK answers through a callback. On
 * success it stops NFC receipt sharing, clears the provider's current terminal and returns the
 * terminal's UUID. On failure it logs the error and returns a coded one.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import io.weldaria.softpos.library.DisconnectCallBack
import io.weldaria.softpos.utils.WeldaRiaError
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

/** Disconnects from the currently selected terminal. */
internal class DisconnectTerminalOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        // Reading currentTerminal can throw; the exception's message becomes the NO_TERMINAL
        // error, with a fixed text when the message is null.
        val terminal = try {
            provider.currentTerminal
        } catch (e: Exception) {
            return response(ResponseHandler.error("NO_TERMINAL", e.message ?: "No terminal selected"))
        }
        val terminalUUID = terminal.terminalUUID
        // Ensures only the first callback answers.
        val settled = AtomicBoolean(false)
        try {
            terminal.disconnectTerminal(object : DisconnectCallBack {
                override fun onSuccess() {
                    if (!settled.compareAndSet(false, true)) return
                    // runCatching drops any throw from stopping NFC receipt sharing, so the
                    // current terminal is still cleared and success is still reported.
                    runCatching { terminal.stopReceiptViaNfcShare() }
                    provider.clearCurrentTerminal()
                    response(
                        ResponseHandler.success(
                            "Terminal disconnected successfully",
                            mapOf("disconnected" to true, "terminalUUID" to terminalUUID)
                        )
                    )
                }

                override fun onFailure(error: WeldaRiaError) {
                    if (!settled.compareAndSet(false, true)) return
                    Timber.tag("DisconnectTerminalOperation").e("Disconnect failed: $error")
                    response(ResponseHandler.errorFromFailure("DISCONNECT_TERMINAL_FAILURE", error, "Failed to disconnect terminal"))
                }
            })
        } catch (e: Exception) {
            // A synchronous throw from disconnectTerminal lands here and is reported as
            // DISCONNECT_TERMINAL_FAILED, apart from the callback's DISCONNECT_TERMINAL_FAILURE.
            response(ResponseHandler.errorFromFailure("DISCONNECT_TERMINAL_FAILED", e, "Failed to disconnect terminal"))
        }
    }
}
