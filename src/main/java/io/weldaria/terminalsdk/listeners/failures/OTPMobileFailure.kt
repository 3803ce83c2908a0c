/*
 * Models a mobile OTP authentication failure; the message defaults to an empty string.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class OTPMobileFailure {
    data class AuthenticationFailure(val message: String? = "") : OTPMobileFailure()
}
