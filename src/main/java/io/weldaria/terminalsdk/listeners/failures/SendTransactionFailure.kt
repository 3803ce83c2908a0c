/*
 * Same two-case shape as the routing failure: a message alone, or a duplicate with an optional
 * intent id that defaults to null.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class SendTransactionFailure {
    data class TransactionFailure(val message: String) : SendTransactionFailure()
    data class DuplicateInFlightIntent(
        val message: String,
        val intentId: String? = null,
    ) : SendTransactionFailure()
}
