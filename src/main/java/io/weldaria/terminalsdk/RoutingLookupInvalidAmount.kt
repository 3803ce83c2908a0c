package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RoutingLookupListener
import io.weldaria.terminalsdk.listeners.failures.RoutingLookupFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingLookupInvalidAmount(
        private val routingLookupListener: RoutingLookupListener
) : () -> Unit {
    /**
     * The failure is sent before the exception.
     */
    override fun invoke() {
        // Valid amounts run from 1 to 999999999999 minor units, which is twelve digits. At two
        // decimals the top is 9,999,999,999.99. Keep both texts identical.
        val exception = WeldariaException.local(
                "Invalid payment amount. Must be between 1 and 999999999999 minor units."
        )
        routingLookupListener.onRoutingLookupFailure(
                RoutingLookupFailure.Failure(
                        "Invalid payment amount. Must be between 1 and 999999999999 minor units."
                )
        )
        routingLookupListener.onWeldariaException(exception)
    }
}
