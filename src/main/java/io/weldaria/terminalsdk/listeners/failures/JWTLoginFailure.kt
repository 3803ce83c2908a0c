/*
 * Sealed failure with one login case; the message may be null and defaults to empty.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class JWTLoginFailure {
    data class LoginFailure(val message: String? = ""): JWTLoginFailure()
}
