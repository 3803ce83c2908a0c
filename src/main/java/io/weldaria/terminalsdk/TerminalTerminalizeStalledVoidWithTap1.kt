/*
 * Reports a stalled tap void to a VoidListener, first as VoidFailure.Failure and then as a local
 * WeldariaException, both carrying the terminal's stalledTransactionMessage.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.VoidListener
import io.weldaria.terminalsdk.listeners.failures.VoidFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * As a () -> Unit, it fits the notifyFailure parameter of TerminalTerminalizeStalledTransaction2.
 */
internal class TerminalTerminalizeStalledVoidWithTap1(private val voidListener: VoidListener, private val terminal: Terminal) : () -> kotlin.Unit {
    override fun invoke() {
        voidListener.let {
            it.onVoidFailure(VoidFailure.Failure(terminal.stalledTransactionMessage));
            it.onWeldariaException(WeldariaException.local(terminal.stalledTransactionMessage))
        }
    }
}
