/*
 * A no-argument callback that, when invoked, terminalizes a stalled send for the routing session's
 * intent through the terminal, reporting to the send listener.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener

internal class RoutingTerminalizeStalledSend(
    private val terminal: Terminal,
    private val updatedSession: RoutingSession,
    private val sendTransactionListener: SendTransactionListener
) : () -> Unit {
    override fun invoke() {
        this.terminal.terminalizeStalledSend(this.updatedSession.intentId, this.sendTransactionListener)
    }
}
