/*
 * Pushes an NFC receipt-share event to the Dart side over the provider's method channel as
 * nfcShareEvent. The payload carries terminalUUID, sessionId and type, plus failure details when a
 * failure is given.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import io.weldaria.terminalsdk.nfc.ReceiptNfcShareFailure
import timber.log.Timber

object NfcShareEventEmitter {

    fun emit(
        provider: TerminalSdkProvider,
        terminalUUID: String,
        sessionId: String,
        type: String,
        failure: ReceiptNfcShareFailure? = null
    ) {
        val payload = mutableMapOf<String, Any?>(
            "terminalUUID" to terminalUUID,
            "sessionId" to sessionId,
            "type" to type
        )

        // The data key is added only when a failure is given, using NfcShareFailureMapper.
        failure?.let {
            payload["data"] = NfcShareFailureMapper.toMap(it)
        }

        // Errors from invokeMethod are logged and not rethrown, so a failed send does not break
        // the caller.
        try {
            provider.methodChannel.invokeMethod("nfcShareEvent", payload)
        } catch (e: Exception) {
            Timber.e(e, "Failed to send nfcShareEvent: $type for sessionId: $sessionId")
        }
    }
}
