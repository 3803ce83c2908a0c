/*
 * Sealed cancel-transaction failure type; GeneralFailure requires a non-null message.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class CancelTransactionFailure {
    data class GeneralFailure(
        val message: String
    ) : CancelTransactionFailure()
}
