/*
 * Completion hands over a ReconciliationReceiptsResponse and failure a typed ReconcileFailure;
 * both must be implemented, and only the inherited exception hook is optional.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.ReconciliationReceiptsResponse
import io.weldaria.terminalsdk.listeners.failures.ReconcileFailure

/** Outcome of an end-of-day reconciliation. */
interface ReconcileListener : WeldariaExceptionCallback {
    fun onReconcileCompleted(reconciliationResponse: ReconciliationReceiptsResponse)
    fun onReconcileFailure(reconcileFailure: ReconcileFailure)
}
