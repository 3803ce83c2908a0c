package io.weldaria.softpos.kernelsdk

import io.weldaria.spin.ISpinEMV

internal class RestartTransactionHandler(private val reader: InternalReader) : (ISpinEMV) -> Unit {
    override fun invoke(emv: ISpinEMV) {
        endTransaction2(emv)
    }

    // Ends the transaction on the reader's own EMV instance; the passed instance is not used.
    fun endTransaction2(emv: ISpinEMV){
        InternalReader.getEmv(reader).endTransaction()

    }
}
