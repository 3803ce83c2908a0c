/*
 * Models a failed transaction lookup; the message defaults to an empty string.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class LookupTransactionFailure {
    data class GeneralFailure(val message: String? = "") : LookupTransactionFailure()
}
