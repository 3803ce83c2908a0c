package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ShareReceiptListener
import io.weldaria.terminalsdk.listeners.failures.ShareReceiptFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Deferred action: sends GeneralFailure with the message, then the same text as a local
 * WeldariaException.
 */
internal class TerminalNotifyShareReceiptFailure1(
    private val listener: ShareReceiptListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
            val weldariaException = WeldariaException.local(this.message)
            listener.onShareReceiptFailure(
                ShareReceiptFailure.GeneralFailure(this.message)
            )
            listener.onWeldariaException(weldariaException)
    }
}
