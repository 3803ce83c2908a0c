/*
 * Sealed authorization failure type whose Failure case always carries a non-null message.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class AuthorizeFailure {

    data class Failure(
        val message: String
    ) : AuthorizeFailure()
}
