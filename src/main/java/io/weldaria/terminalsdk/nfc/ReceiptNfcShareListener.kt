/*
 * Callbacks for share lifecycle events; each defaults to a no-op, so implementers override only
 * what they need.
 */
package io.weldaria.terminalsdk.nfc

interface ReceiptNfcShareListener {
    fun onStarted() {}
    fun onShared() {}
    fun onStopped() {}
    fun onFailure(error: ReceiptNfcShareFailure) {}
}
