/*
 * Immutable pairing of a session's increasing id with the URL being shared.
 */
package io.weldaria.terminalsdk.nfc

data class ReceiptNfcShareSession(
    val id: Long,
    val url: String
)
