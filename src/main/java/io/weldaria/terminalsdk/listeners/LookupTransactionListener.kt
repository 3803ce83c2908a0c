/*
 * Success gives the UUID the lookup found; failure gives a typed reason, and the exception hook is
 * inherited from WeldariaExceptionCallback.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.UUID
import io.weldaria.terminalsdk.listeners.failures.LookupTransactionFailure

/** Outcome of a transaction lookup by RRN. */
interface LookupTransactionListener : WeldariaExceptionCallback {
    fun onLookupTransactionSuccess(uuid: UUID)
    fun onLookupTransactionFailure(lookupTransactionFailure: LookupTransactionFailure)
}
