/*
 * Zero-argument action for the tap-based capture path that reports an invalid amount to its
 * listener as a tap-capture failure and as an exception, both using the shared invalid-amount
 * message.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.CaptureAuthorizationWithTapListener
import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationWithTapFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal class CaptureWithTapInvalidAmountAction(
    private val captureAuthorizationWithTapListener: CaptureAuthorizationWithTapListener,
) : () -> Unit {
    override fun invoke() {
        // Created up front but handed to the listener only after the failure callback.
        val ex = WeldariaException.local(INVALID_PAYMENT_AMOUNT_MESSAGE)
        // The failure callback runs before onWeldariaException, as in the other invalid-amount
        // actions.
        captureAuthorizationWithTapListener.onCaptureAuthorizationWithTapFailure(
            CaptureAuthorizationWithTapFailure.Failure(INVALID_PAYMENT_AMOUNT_MESSAGE)
        )
        captureAuthorizationWithTapListener.onWeldariaException(ex)
    }
}
