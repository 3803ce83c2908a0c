/*
 * Adapts ReceiptNfcShareListener callbacks to an optional ShareUrlServiceListener, forwarding each
 * call one to one with its argument unchanged. When the listener is null, every callback does
 * nothing.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.nfc.ReceiptNfcShareFailure
import io.weldaria.terminalsdk.nfc.ReceiptNfcShareListener
import io.weldaria.terminalsdk.nfc.ShareUrlServiceListener

class ShareUrlServiceBridge(private val listener: ShareUrlServiceListener?) :
    ReceiptNfcShareListener {

    override fun onStarted() {
        listener?.onStarted()
    }

    override fun onShared() {
        listener?.onShared()
    }

    override fun onStopped() {
        listener?.onStopped()
    }

    override fun onFailure(error: ReceiptNfcShareFailure) {
        listener?.onFailure(error)
    }
}
