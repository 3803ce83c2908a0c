package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.VerifyMobileListener
import io.weldaria.terminalsdk.listeners.failures.VerifyMobileFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class VerifyMobileNoNetworkAction(
    private val verifyMobileListener: VerifyMobileListener
) : () -> Unit {
    /**
     * The offline case is reported twice: first as a verification failure to the listener, then as
     * a local WeldariaException with the same message.
     */
    override fun invoke() {
        val errorMsg = "No network connection available"
        val exception = WeldariaException.local(errorMsg)
        verifyMobileListener.onVerifyMobileFailure(VerifyMobileFailure.VerificationFailure(errorMsg))
        verifyMobileListener.onWeldariaException(exception)
    }
}
