package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.OtpResponse
import io.weldaria.terminalsdk.listeners.failures.OTPEmailFailure

/** Outcome of sending a log-in OTP by e-mail. */
interface SendOTPEmailListener : WeldariaExceptionCallback {
    fun onSendOTPEmailSuccess(otpResponse: OtpResponse)
    fun onSendOTPEmailFailure(otpEmailFailure: OTPEmailFailure)
}
