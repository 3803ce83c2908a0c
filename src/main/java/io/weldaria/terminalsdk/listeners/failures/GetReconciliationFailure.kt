/*
 * Sealed failure with one case; the message is nullable and defaults to empty.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class GetReconciliationFailure {
    data class GeneralFailure(val message: String? = ""): GetReconciliationFailure()
}
