/*
 * Reports an invalid tap-void amount to a VoidListener, first as VoidFailure.Failure and then as a
 * local WeldariaException, both with INVALID_PAYMENT_AMOUNT_MESSAGE.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.VoidListener
import io.weldaria.terminalsdk.listeners.failures.VoidFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal class VoidWithTapInvalidAmountAction(private val voidListener: VoidListener) : () -> kotlin.Unit {
    override fun invoke() {
        // This is the same callback sequence as VoidAuthorizationInvalidAmountAction.
        voidListener.let {
            it.onVoidFailure(VoidFailure.Failure(INVALID_PAYMENT_AMOUNT_MESSAGE));
            it.onWeldariaException(WeldariaException.local(INVALID_PAYMENT_AMOUNT_MESSAGE))
        }
    }
}
