/*
 * Models a failed pending-total request; a non-null message is required.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class PendingTotalFailure {
    data class GeneralFailure(val message: String) : PendingTotalFailure()
}
