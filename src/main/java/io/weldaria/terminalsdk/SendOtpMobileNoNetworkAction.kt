package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendOTPMobileListener
import io.weldaria.terminalsdk.listeners.failures.OTPMobileFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class SendOtpMobileNoNetworkAction(
    private val sendOTPMobileListener: SendOTPMobileListener
) : () -> Unit {
    /**
     * The offline case is reported twice: first as an authentication failure to the mobile OTP
     * listener, then as a local WeldariaException with the same message.
     */
    override fun invoke() {
        val errorMsg = "No network connection available"
        val exception = WeldariaException.local(errorMsg)
        sendOTPMobileListener.onSendOTPMobileFailure(OTPMobileFailure.AuthenticationFailure(errorMsg))
        sendOTPMobileListener.onWeldariaException(exception)
    }
}
