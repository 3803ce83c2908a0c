/*
 * Passes a stalled purchase send, keyed by intentUUID, to terminal.terminalizeStalledSend along
 * with its listener.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener

internal class PinFlowStallAction(
    private val terminal: Terminal,
    private val intentUUID: String,
    private val sendTransactionListener: SendTransactionListener,
) : () -> Unit {
    override fun invoke() {
        terminal.terminalizeStalledSend(intentUUID, sendTransactionListener)
    }
}
