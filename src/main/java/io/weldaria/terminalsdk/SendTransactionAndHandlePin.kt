/*
 * Sends a card transaction to the backend and, where allowed, continues into the PIN flow. A
 * non-null readerEnvelopeFromReader marks a first pass. There the use case runs with afterPin =
 * false, and if it returns true, handlePinFlow takes over with the same intent data and retry
 * count. A null envelope marks the resend after PIN entry. It runs with afterPin = true and never
 * re-enters the PIN flow. Intermediate purchase responses go to a handler built from the same uuid
 * and listener.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.Vas
import io.weldaria.terminalsdk.data.usecases.SendTransactionUseCase
import io.weldaria.terminalsdk.listeners.SendTransactionListener

internal suspend fun Terminal.sendTransactionAndHandlePin(
    readerEnvelopeFromReader: ReaderEnvelope?,
    readerEnvelope: io.weldaria.terminalsdk.data.dto.ReaderEnvelope,
    location: Location,
    uuid: String,
    customerReferenceNumber: String?,
    surchargeAmount: Long?,
    taxPercentage: Long?,
    confirmationAwareListener: SendTransactionListener,
    isPinRequired: Boolean?,
    allowContactEmvContinuation: Boolean,
    vas: Vas?,
    withTokenization: Boolean,
    pinRetryCount: Int
) {

    val sendTransactionUseCase: SendTransactionUseCase = provideSendTransactionUseCase()

    // Suspends until the use case finishes; its Boolean result says whether a PIN may still be
    // requested.
    val canRequestPin = sendTransactionUseCase(
        readerEnvelope = readerEnvelope,
        location = location,
        uuid = uuid,
        customerReferenceNumber = customerReferenceNumber,
        surchargeAmount = surchargeAmount,
        taxPercentage = taxPercentage,
        sendTransactionListener = confirmationAwareListener,
        afterPin = readerEnvelopeFromReader == null,
        isPinRequired = isPinRequired,
        onIntermediatePurchaseResponse = buildIntermediatePurchaseResponseHandler(
            allowContactEmvContinuation = allowContactEmvContinuation,
            uuid = uuid,
            sendTransactionListener = confirmationAwareListener
        ),
        vas = vas,
        withTokenization = withTokenization,
    )

    // A false result ends the function here, and the PIN flow is skipped.
    if (!canRequestPin) return

    // Even when canRequestPin is true, a null envelope (the after-PIN pass) skips handlePinFlow.
    readerEnvelopeFromReader?.let {
        handlePinFlow(
            location = location,
            intentUUID = uuid,
            customerReferenceNumber = customerReferenceNumber,
            surchargeAmount = surchargeAmount,
            taxPercentage = taxPercentage,
            sendTransactionListener = confirmationAwareListener,
            readerEnvelopeFromReader = it,
            pinRetryCount = pinRetryCount,
            allowContactEmvContinuation = allowContactEmvContinuation,
            vas = vas,
            withTokenization = withTokenization
        )
    }
}
