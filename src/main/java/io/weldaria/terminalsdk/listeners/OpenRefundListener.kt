/*
 * An implementer gets either the completed RefundResponse or a typed OpenRefundFailure; both
 * methods must be implemented, and only the inherited exception hook has a default.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.listeners.failures.OpenRefundFailure

/** Outcome of an open (unreferenced) refund. */
interface OpenRefundListener : WeldariaExceptionCallback {
    fun onOpenRefundCompleted(refundResponse: RefundResponse)
    fun onOpenRefundFailure(openRefundFailure: OpenRefundFailure)
}
