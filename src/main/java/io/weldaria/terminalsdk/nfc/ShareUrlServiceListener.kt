/*
 * Lifecycle callbacks matching ReceiptNfcShareListener, each defaulting to a no-op.
 */
package io.weldaria.terminalsdk.nfc

interface ShareUrlServiceListener {
    fun onStarted() {}
    fun onShared() {}
    fun onStopped() {}
    fun onFailure(error: ReceiptNfcShareFailure) {}
}
