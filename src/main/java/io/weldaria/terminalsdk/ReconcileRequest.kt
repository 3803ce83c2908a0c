package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReconcileListener

/**
 * Runs the reconcile use case, reporting to [reconcileListener].
 */
internal suspend fun Terminal.reconcileRequest(reconcileListener: ReconcileListener) {
    // No validation here; all checks and callbacks come from the use case.
    provideReconcileUseCase()(reconcileListener)
}
