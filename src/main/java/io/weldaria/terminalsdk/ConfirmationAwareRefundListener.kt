/*
 * Called with a refund response, it takes the last transaction's id, which may be null, and asks
 * the terminal to confirm it, passing the global performance stats.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.utils.PerformanceStats

internal class ConfirmationAwareRefundListener(
    private val terminal: Terminal
) : (RefundResponse) -> Unit {
    override fun invoke(response: RefundResponse) {
        val id = response.lastTransaction?.id
        terminal.confirmTransactionIfPossible(id, PerformanceStats.performanceStats)
    }
}
