/*
 * Sealed failure with one case; the nullable message defaults to empty when omitted.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class GetTerminalByIdFailure {
    data class GeneralFailure(val message: String? = ""): GetTerminalByIdFailure()
}
