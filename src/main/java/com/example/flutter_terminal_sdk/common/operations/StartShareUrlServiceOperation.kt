/*
 * Starts the terminal's share URL service for a URL and reports its lifecycle through
 * NfcShareEventEmitter. It follows the same argument rules and response shape as the NFC receipt
 * share: url and sessionId are required, the terminal UUID is optional, and the timeout defaults
 * to 20 seconds. The listener is declared inline but emits the same event names with the same
 * tags. An event on its own therefore does not show whether it came from this service or from an
 * NFC receipt share.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import io.weldaria.terminalsdk.nfc.ReceiptNfcShareFailure
import io.weldaria.terminalsdk.nfc.ShareUrlServiceListener

class StartShareUrlServiceOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val url = filter.getString("url")
        if (url == null) {
            response(ResponseHandler.error("MISSING_URL", "startShareUrlService requires url"))
            return
        }

        val sessionId = filter.getString("sessionId")
        if (sessionId == null) {
            response(ResponseHandler.error("MISSING_SESSION_ID", "startShareUrlService requires sessionId"))
            return
        }

        // A null UUID becomes an empty string after trimming and serves only as an event tag.
        val terminalUuid = filter.getString("terminalUUID")?.trim().orEmpty()
        val timeoutMillis = filter.getLong("timeoutMillis") ?: 20_000L

        try {
            val terminal = provider.getCurrentTerminal()
            // The same stop call used before an NFC receipt share runs here too, and runCatching
            // swallows its exceptions so a failed stop does not prevent the start.
            runCatching { terminal.stopReceiptViaNfcShare() }
            val started = terminal.startShareUrlService(
                url,
                timeoutMillis,
                object : ShareUrlServiceListener {
                    override fun onStarted() {
                        NfcShareEventEmitter.emit(provider, terminalUuid, sessionId, "onStarted")
                    }

                    override fun onShared() {
                        NfcShareEventEmitter.emit(provider, terminalUuid, sessionId, "onShared")
                    }

                    override fun onStopped() {
                        NfcShareEventEmitter.emit(provider, terminalUuid, sessionId, "onStopped")
                    }

                    // Failure events pass the error object to emit as a fifth argument.
                    override fun onFailure(error: ReceiptNfcShareFailure) {
                        NfcShareEventEmitter.emit(provider, terminalUuid, sessionId, "onFailure", error)
                    }
                }
            )

            // When started is false the response is still a success, carrying the flag and the
            // sessionId.
            response(
                ResponseHandler.success(
                    if (started) "Share URL service started" else "Share URL service did not start",
                    mapOf("started" to started, "sessionId" to sessionId)
                )
            )
        } catch (e: Exception) {
            // Failures from getCurrentTerminal or startShareUrlService end up here with the
            // exception message or a fixed fallback.
            response(
                ResponseHandler.error(
                    "START_SHARE_URL_SERVICE_FAILED",
                    e.message ?: "Failed to start share URL service"
                )
            )
        }
    }
}
