package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.CaptureAuthorizationWithTapListener
import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationWithTapFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Capture-with-tap counterpart of the invalid-amount action, with the same 1 to 999999999999
 * minor-unit message.
 */
internal class CaptureWithTapInvalidAmountAction(
    private val captureAuthorizationWithTapListener: CaptureAuthorizationWithTapListener,
) : () -> Unit {
    override fun invoke() {
        val ex = WeldariaException.local("Invalid payment amount. Must be between 1 and 999999999999 minor units.")
        // The failure callback runs before onWeldariaException, as in the other invalid-amount
        // actions.
        captureAuthorizationWithTapListener.onCaptureAuthorizationWithTapFailure(
            CaptureAuthorizationWithTapFailure.Failure("Invalid payment amount. Must be between 1 and 999999999999 minor units.")
        )
        captureAuthorizationWithTapListener.onWeldariaException(ex)
    }
}
