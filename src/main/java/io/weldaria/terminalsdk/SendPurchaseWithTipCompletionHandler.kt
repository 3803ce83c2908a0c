/*
 * Completion callback for a purchase with tip. It optionally logs the intent and transaction id,
 * then asks the Terminal to confirm that transaction using the shared
 * PerformanceStats.performanceStats.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.PerformanceStats
import timber.log.Timber

internal class SendPurchaseWithTipCompletionHandler(
    private val uuid: String?,
    private val terminal: Terminal
) : (PurchaseResponse) -> Unit {

    override fun invoke(it: PurchaseResponse) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("ReceiptNfcTrace")
                .d("intent=%s backend purchase-with-tip completed transactionId=%s", uuid, it.lastTransaction?.id)
        }
        // lastTransaction may be null, and in that case a null id is passed on.
        terminal.confirmTransactionIfPossible(
            it.lastTransaction?.id,
            PerformanceStats.performanceStats
        )
    }
}
