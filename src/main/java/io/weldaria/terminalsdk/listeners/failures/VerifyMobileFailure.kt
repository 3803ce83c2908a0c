/*
 * One-case sealed failure; the nullable message is empty when none is given.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class VerifyMobileFailure {
    data class VerificationFailure(val message: String? = "") : VerifyMobileFailure()
}
