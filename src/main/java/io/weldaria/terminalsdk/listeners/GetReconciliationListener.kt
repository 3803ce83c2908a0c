package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.ReconciliationResponse
import io.weldaria.terminalsdk.listeners.failures.GetReconciliationFailure

/**
 * Fetches a single reconciliation. Its failure type, GetReconciliationFailure, is separate from
 * the list listener's GetReconciliationListFailure.
 */
interface GetReconciliationListener : WeldariaExceptionCallback {
    /**
     * Called when the reconciliation is retrieved successfully.
     * @param reconciliationResponse [ReconciliationResponse] containing the reconciliation details.
     */
    fun onGetReconciliationSuccess(reconciliationResponse: ReconciliationResponse)

    /**
     * Called when the reconciliation retrieval fails.
     * @param error [GetReconciliationFailure] indicating the reason for the failure.
     */
    fun onGetReconciliationFailure(error: GetReconciliationFailure)
}
