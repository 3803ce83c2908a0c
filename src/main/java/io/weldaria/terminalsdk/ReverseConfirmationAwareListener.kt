/*
 * Called with a reverse response, it asks the terminal to confirm the last transaction id, which
 * may be null, without passing performance stats.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.ReverseResponse

internal class ReverseConfirmationAwareListener(
    private val terminal: Terminal
) : (ReverseResponse) -> Unit {
    override fun invoke(response: ReverseResponse) {
        val id = response.lastTransaction?.id
        terminal.confirmTransactionIfPossible(id)
    }
}
