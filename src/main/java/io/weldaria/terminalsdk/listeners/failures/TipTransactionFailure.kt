/*
 * Single-case sealed failure whose message is nullable, so readers must handle null.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class TipTransactionFailure {
    data class GeneralFailure(val message: String? = "") : TipTransactionFailure()
}
