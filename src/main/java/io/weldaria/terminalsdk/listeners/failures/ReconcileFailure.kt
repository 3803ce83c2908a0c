/*
 * Models a failed reconciliation; callers must supply a non-null message.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class ReconcileFailure {
    data class GeneralFailure(val message: String) : ReconcileFailure()
}
