package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RoutingLookupListener
import io.weldaria.terminalsdk.listeners.failures.RoutingLookupFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingLookupInvalidAmount(
        private val routingLookupListener: RoutingLookupListener
) : () -> Unit {
    /**
     * The failure is sent before the exception.
     */
    override fun invoke() {
        // Valid amounts run from 1 to 999999999999 minor units, which is twelve digits. At two
        // decimals the top is 9,999,999,999.99.
        val exception = WeldariaException.local(
                INVALID_PAYMENT_AMOUNT_MESSAGE
        )
        routingLookupListener.onRoutingLookupFailure(
                RoutingLookupFailure.Failure(
                        INVALID_PAYMENT_AMOUNT_MESSAGE
                )
        )
        routingLookupListener.onWeldariaException(exception)
    }
}
