/*
 * Sealed failure hierarchy with one case, which wraps a required message.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class ReverseTransactionFailure {
    data class GeneralFailure(val message: String) : ReverseTransactionFailure()
}
