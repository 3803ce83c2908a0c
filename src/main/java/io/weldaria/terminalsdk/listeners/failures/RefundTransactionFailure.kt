/*
 * Models a failed refund transaction; callers must supply a non-null message.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class RefundTransactionFailure {
    data class GeneralFailure(val message: String) : RefundTransactionFailure()
}
