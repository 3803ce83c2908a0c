package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.ReconciliationListResponse
import io.weldaria.terminalsdk.listeners.failures.GetReconciliationListFailure

/**
 * Listing counterpart of GetReconciliationListener. Success carries one ReconciliationListResponse
 * object, and failures use GetReconciliationListFailure, not GetReconciliationFailure.
 */
interface GetReconciliationListListener : WeldariaExceptionCallback {
    /**
     * Called when the reconciliation list is retrieved successfully.
     * @param reconciliationListResponse [ReconciliationListResponse] containing the reconciliation list details.
     */
    fun onGetReconciliationListSuccess(reconciliationListResponse: ReconciliationListResponse)

    /**
     * Called when the reconciliation list retrieval fails.
     * @param error [GetReconciliationListFailure] indicating the reason for the failure.
     */
    fun onGetReconciliationListFailure(error: GetReconciliationListFailure)
}
