package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RoutingLookupListener
import io.weldaria.terminalsdk.listeners.failures.RoutingLookupFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Stalled lookup notifier that sends RoutingLookupFailure.Failure first, then a local
 * WeldariaException, both with the same stalled-transaction text.
 */
internal class TerminalTerminalizeStalledRoutingLookup1(private val routingLookupListener: RoutingLookupListener, private val terminal: Terminal) : () -> kotlin.Unit {
    override fun invoke() {
        routingLookupListener.let {
            it.onRoutingLookupFailure(RoutingLookupFailure.Failure(terminal.stalledTransactionMessage));
            it.onWeldariaException(WeldariaException.local(terminal.stalledTransactionMessage))
        }
    }
}
