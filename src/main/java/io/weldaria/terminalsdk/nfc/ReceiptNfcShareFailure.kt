/*
 * Closed set of failure reasons reported to share listeners; invalid-URL and general failures
 * carry a message.
 */
package io.weldaria.terminalsdk.nfc

sealed class ReceiptNfcShareFailure {
    data class InvalidUrl(val message: String) : ReceiptNfcShareFailure()
    object UnsupportedDevice : ReceiptNfcShareFailure()
    object NfcDisabled : ReceiptNfcShareFailure()
    data class GeneralFailure(val message: String) : ReceiptNfcShareFailure()
}
