/*
 * Confirms, on the terminal, the last transaction of a completed increment response.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.IncrementResponse

// ========== Confirms the last transaction of an increment response. ==========

internal class IncrementConfirmationListener(
    private val terminal: Terminal,
) : Function1<IncrementResponse, Unit> {
    override fun invoke(response: IncrementResponse) {
        // With no last transaction, incId is null and is still passed on.
        response.lastTransaction?.id.let { incId ->
            terminal.confirmTransactionIfPossible(incId)
        }
    }
}
