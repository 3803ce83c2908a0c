/*
 * Sealed failure with one case; the message may be null and otherwise defaults to empty.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class GetReconciliationListFailure {
    data class GeneralFailure(val message: String? = ""): GetReconciliationListFailure()
}
