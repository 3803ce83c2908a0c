/*
 * Turns each ReceiptNfcShareFailure case into a map keyed by type, ready to go in the channel
 * payload.
 */
package com.example.flutter_terminal_sdk.common.operations

import io.weldaria.terminalsdk.nfc.ReceiptNfcShareFailure

object NfcShareFailureMapper {
    /**
     * With no else branch, this when compiles only while these four cases cover every subtype;
     * InvalidUrl and GeneralFailure also carry their message.
     */
    fun toMap(failure: ReceiptNfcShareFailure): Map<String, Any> = when (failure) {
        is ReceiptNfcShareFailure.InvalidUrl -> mapOf(
            "type" to "InvalidUrl",
            "message" to failure.message
        )
        is ReceiptNfcShareFailure.UnsupportedDevice -> mapOf("type" to "UnsupportedDevice")
        is ReceiptNfcShareFailure.NfcDisabled -> mapOf("type" to "NfcDisabled")
        is ReceiptNfcShareFailure.GeneralFailure -> mapOf(
            "type" to "GeneralFailure",
            "message" to failure.message
        )
    }
}
