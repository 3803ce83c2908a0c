/*
 * Sealed terminal-connection failure type; Failure's message may be null and has a default.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class ConnectTerminalFailure {
    data class Failure(
        val message: String? = ""
    ) : ConnectTerminalFailure()


}
