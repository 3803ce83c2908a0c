/*
 * Asks the terminal to confirm the purchase's last transaction when a PurchaseResponse arrives,
 * passing the shared performance stats; a missing lastTransaction passes a null id.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.utils.PerformanceStats

internal class TerminalConfirmationAwareListener(
    private val terminal: Terminal,
) : Function1<PurchaseResponse, Unit>{
    override fun invoke(it: PurchaseResponse) {
        terminal.confirmTransactionIfPossible(
            it.lastTransaction?.id,
            PerformanceStats.performanceStats,
        )
    }
}
