package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.CaptureAuthorizationListener
import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Reports an out-of-range capture amount to the capture listener, then fires onWeldariaException.
 */
internal class CaptureInvalidAmountAction(private val captureAuthorizationListener: CaptureAuthorizationListener) : () -> Unit {
    override fun invoke() {
        val ex = WeldariaException.local("Invalid payment amount. Must be between 1 and 999999999999 minor units.")
        // The failure callback comes before the exception callback.
        captureAuthorizationListener.onCaptureAuthorizationFailure(
            CaptureAuthorizationFailure.Failure("Invalid payment amount. Must be between 1 and 999999999999 minor units.")
        )
        captureAuthorizationListener.onWeldariaException(ex)
    }
}
