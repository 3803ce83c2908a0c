package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.OtpResponse
import io.weldaria.terminalsdk.listeners.failures.OTPMobileFailure

/** Outcome of sending a log-in OTP by SMS. */
interface SendOTPMobileListener : WeldariaExceptionCallback {
    fun onSendOTPMobileSuccess(otpResponse: OtpResponse)
    fun onSendOTPMobileFailure(otpMobileFailure: OTPMobileFailure)
}
