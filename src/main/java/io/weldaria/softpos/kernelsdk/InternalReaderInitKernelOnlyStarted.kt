/*
 * Callback that ignores the ISpinEMV it receives and starts a transaction on the reader's own
 * SpinEMV, using the reader's transaction data.
 */
package io.weldaria.softpos.kernelsdk

import io.weldaria.spin.ISpinEMV

/**
 * Starts the EMV transaction during kernel-only initialisation.
 */
internal class InternalReaderInitKernelOnlyStarted(
    private val reader: InternalReader,
) : (ISpinEMV) -> Unit {
    override fun invoke(emv: ISpinEMV) = handleEmv(emv)

    fun handleEmv(emv: ISpinEMV) {
        InternalReader.getSpinEmv(reader).startTransaction(InternalReader.getTransactionData(reader))
    }
}
