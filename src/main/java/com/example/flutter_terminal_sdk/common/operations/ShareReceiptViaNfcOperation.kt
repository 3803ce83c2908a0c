/*
 * Starts an NFC receipt share of a URL on the provider's current terminal and relays the share's
 * lifecycle to NfcShareEventEmitter. run checks for url and sessionId, stops any share still
 * running, and starts the new one with a listener built by nfcShareListener. It then answers once
 * with whether the share started. Later events arrive through the listener, each tagged with the
 * terminal UUID and with the sessionId that the success response also carries.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import io.weldaria.terminalsdk.nfc.ReceiptNfcShareFailure
import io.weldaria.terminalsdk.nfc.ReceiptNfcShareListener

class ShareReceiptViaNfcOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val url = filter.getString("url")
        if (url == null) {
            response(ResponseHandler.error("MISSING_URL", "shareReceiptViaNfc requires url"))
            return
        }

        val sessionId = filter.getString("sessionId")
        if (sessionId == null) {
            response(ResponseHandler.error("MISSING_SESSION_ID", "shareReceiptViaNfc requires sessionId"))
            return
        }

        // The UUID is optional here: a missing value becomes an empty string and spaces around it
        // are dropped, so " ab12 " becomes "ab12". In this file it only tags emitted events.
        val terminalUuid = filter.getString("terminalUUID")?.trim().orEmpty()
        // Without timeoutMillis the share runs with 20_000 ms, that is 20 seconds.
        val timeoutMillis = filter.getLong("timeoutMillis") ?: 20_000L

        try {
            val terminal = provider.getCurrentTerminal()
            // Any earlier share is stopped first, and runCatching discards an exception from that
            // stop so it cannot block the new start.
            runCatching { terminal.stopReceiptViaNfcShare() }
            val started = terminal.shareReceiptViaNfc(
                url,
                timeoutMillis,
                nfcShareListener(terminalUuid, sessionId)
            )

            // A share that did not start still produces a success response, so callers must read
            // the started flag.
            response(
                ResponseHandler.success(
                    if (started) "NFC receipt share started" else "NFC receipt share did not start",
                    mapOf("started" to started, "sessionId" to sessionId)
                )
            )
        } catch (e: Exception) {
            // This catch covers exceptions from getCurrentTerminal as well as from starting the
            // share, and uses a fixed text when the exception has no message.
            response(
                ResponseHandler.error(
                    "SHARE_RECEIPT_VIA_NFC_FAILED",
                    e.message ?: "Failed to share receipt via NFC"
                )
            )
        }
    }

    /**
     * Each callback forwards its own event name to the emitter, and onFailure also passes the
     * failure object.
     */
    private fun nfcShareListener(terminalUuid: String, sessionId: String): ReceiptNfcShareListener =
        object : ReceiptNfcShareListener {
            override fun onStarted() {
                NfcShareEventEmitter.emit(provider, terminalUuid, sessionId, "onStarted")
            }

            override fun onShared() {
                NfcShareEventEmitter.emit(provider, terminalUuid, sessionId, "onShared")
            }

            override fun onStopped() {
                NfcShareEventEmitter.emit(provider, terminalUuid, sessionId, "onStopped")
            }

            override fun onFailure(error: ReceiptNfcShareFailure) {
                NfcShareEventEmitter.emit(provider, terminalUuid, sessionId, "onFailure", error)
            }
        }
}
