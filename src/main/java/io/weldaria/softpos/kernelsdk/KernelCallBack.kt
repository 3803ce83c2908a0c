/*
 * Host callback that supplies offline PIN bytes and receives payment network, reader state and UI
 * updates.
 */
package io.weldaria.softpos.kernelsdk

interface KernelCallBack {
    fun collectOfflinePin(): ByteArray

    fun updatePaymentNetwork(applicationIdentifier: String)

    fun updateReaderState(kernelState: KernelState)

    fun updateUiMessage(kernelUiMessage: KernelUiMessage)
}
