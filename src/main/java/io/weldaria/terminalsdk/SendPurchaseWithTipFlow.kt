/*
 * Runs a purchase with tip. The use case from providePurchaseWithTipUseCase gets the envelope, the
 * amounts, the PIN settings and an intermediate response handler, and its Boolean result decides
 * whether handlePinFlow runs with the reader's own envelope. pinRetryCount,
 * allowContactEmvContinuation and withTokenization reach both paths, so the PIN path keeps the
 * same settings.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.listeners.SendPurchaseWithTipListener

internal suspend fun Terminal.sendPurchaseWithTipFlow(
    readerEnvelopeFromReader: ReaderEnvelope?,
    readerEnvelope: io.weldaria.terminalsdk.data.dto.ReaderEnvelope,
    location: Location,
    uuid: String,
    customerReferenceNumber: String,
    confirmationAwareListener: SendPurchaseWithTipListener,
    amount: Long,
    tipAmount: Long,
    isPinRequired: Boolean?,
    pinRetryCount: Int,
    allowContactEmvContinuation: Boolean,
    withTokenization: Boolean,
) {
    // true when no envelope came back from the reader
    val readerEnvelopeMissing = readerEnvelopeFromReader == null
    // amount and tipAmount are passed to the use case as separate Long values and are not summed
    // here.
    val pinRequested = providePurchaseWithTipUseCase()(
        readerEnvelope,
        location,
        uuid,
        customerReferenceNumber,
        confirmationAwareListener,
        amount,
        tipAmount,
        readerEnvelopeMissing,
        isPinRequired,
        pinRetryCount,
        buildIntermediatePurchaseResponseHandler(
            allowContactEmvContinuation,
            uuid,
            confirmationAwareListener
        ),
        withTokenization,
    )
    if (!pinRequested) return
    // handlePinFlow runs only when the use case returned true and the reader envelope is non-null;
    // otherwise the function returns without doing anything more.
    readerEnvelopeFromReader?.let { readerEnvelopeContent ->
        handlePinFlow(
            location,
            uuid,
            customerReferenceNumber,
            sendTransactionListener = confirmationAwareListener,
            readerEnvelopeFromReader = readerEnvelopeContent,
            pinRetryCount = pinRetryCount,
            allowContactEmvContinuation = allowContactEmvContinuation,
            withTokenization = withTokenization
        )
    }
}
