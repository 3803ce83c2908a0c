/*
 * Acts as the success callback of one intent's backend purchase, with the intent uuid used only to
 * tag the trace line.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.PerformanceStats

import timber.log.Timber

// On a completed backend purchase, confirms the last transaction if there is one.
internal class PurchaseCompletionHandler(
    private val uuid: String,
    private val terminal: Terminal,
) : (PurchaseResponse) -> Unit {
    override fun invoke(it: PurchaseResponse) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("ReceiptNfcTrace")
                .d("intent=%s backend purchase completed transactionId=%s", uuid, it.lastTransaction?.id)
        }
        // When the response has no last transaction, a null id is passed on unchanged.
        terminal.confirmTransactionIfPossible(
            it.lastTransaction?.id,
            PerformanceStats.performanceStats,
        )
    }
}
