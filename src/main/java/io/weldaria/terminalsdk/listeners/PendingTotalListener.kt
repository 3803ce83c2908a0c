/*
 * Success delivers the total as a String, not a number; failure delivers a typed
 * PendingTotalFailure.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.PendingTotalFailure

/** Outcome of a pending-total query. */
interface PendingTotalListener : WeldariaExceptionCallback {
    fun onPendingTotalSuccess(total: String)
    fun onPendingTotalFailure(pendingTotalFailure: PendingTotalFailure)
}
