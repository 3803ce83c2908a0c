/*
 * Suspending extension that gets the refund-without-tap use case from the terminal and runs it
 * with the location, intent and refund identifiers, optional reference and amount, and listener.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.listeners.RefundTransactionListener

internal suspend fun Terminal.refundWithoutTapCall(
    location: Location,
    intentUUID: String,
    refundUUID: String,
    customerReferenceNumber: String?,
    amount: Long?,
    confirmationAwareListener: RefundTransactionListener
) {
    // The use case is fetched on each call and held only in this local value.
    val refundWithoutTapUseCase = provideRefundWithoutTapUseCase()
    refundWithoutTapUseCase.invoke(
        location,
        intentUUID,
        refundUUID,
        customerReferenceNumber,
        amount,
        confirmationAwareListener
    )
}
