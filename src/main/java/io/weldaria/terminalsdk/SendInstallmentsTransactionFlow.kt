/*
 * Sends an installments transaction through the use case from provideSendInstallmentsUseCase. When
 * that call returns true, it continues into handleInstallmentsPinFlow with the reader's own
 * envelope and pinRetryCount.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.listeners.InstallmentsListener

internal suspend fun Terminal.sendInstallmentsTransactionFlow(
    readerEnvelopeFromReader: ReaderEnvelope?,
    readerEnvelope: io.weldaria.terminalsdk.data.dto.ReaderEnvelope,
    location: Location,
    uuid: String,
    numberOfInstallments: Int,
    customerReferenceNumber: String,
    confirmationAwareListener: InstallmentsListener,
    isPinRequired: Boolean?,
    pinRetryCount: Int
) {
    // true when no envelope came back from the reader
    val readerEnvelopeMissing = readerEnvelopeFromReader == null
    val pinRequested = provideSendInstallmentsUseCase()(
        readerEnvelope,
        location,
        uuid,
        numberOfInstallments,
        customerReferenceNumber,
        confirmationAwareListener,
        readerEnvelopeMissing,
        isPinRequired
    )
    // A false result ends the flow here, and the listener has already been handed to the use case.
    if (!pinRequested) return
    // If the result is true but the reader envelope is null, the let block is skipped and no PIN
    // flow starts.
    readerEnvelopeFromReader?.let { readerEnvelopeContent ->
        handleInstallmentsPinFlow(
            location,
            uuid,
            numberOfInstallments,
            customerReferenceNumber,
            confirmationAwareListener,
            readerEnvelopeContent,
            pinRetryCount
        )
    }
}
