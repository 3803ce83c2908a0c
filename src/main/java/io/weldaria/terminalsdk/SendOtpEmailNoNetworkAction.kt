package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendOTPEmailListener
import io.weldaria.terminalsdk.listeners.failures.OTPEmailFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class SendOtpEmailNoNetworkAction(
    private val sendOTPEmailListener: SendOTPEmailListener
) : () -> Unit {
    /**
     * The offline case is reported twice: first as an authentication failure to the email OTP
     * listener, then as a local WeldariaException with the same message.
     */
    override fun invoke() {
        val errorMsg = "No network connection available"
        val exception = WeldariaException.local(errorMsg)
        sendOTPEmailListener.onSendOTPEmailFailure(OTPEmailFailure.AuthenticationFailure(errorMsg))
        sendOTPEmailListener.onWeldariaException(exception)
    }
}
