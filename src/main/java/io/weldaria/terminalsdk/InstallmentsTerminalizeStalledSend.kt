/*
 * A no-argument callback that, when invoked, asks the terminal to terminalize a stalled send for
 * the routing session's intent, reporting through the given send listener.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener

internal class InstallmentsTerminalizeStalledSend(
    private val terminal: Terminal,
    private val updatedSession: RoutingSession,
    private val sendTransactionListener: SendTransactionListener
) : () -> Unit {
    override fun invoke() {
        this.terminal.terminalizeStalledSend(this.updatedSession.intentId, this.sendTransactionListener)
    }
}
