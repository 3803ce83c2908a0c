/*
 * Runs a purchase that carries a tip by first rejecting a negative tip locally and otherwise
 * handing the request to a shared SendTransactionUseCase. A negative tip reaches the caller only
 * through the given listener, on the main thread. The delegate gets the same server switcher and
 * result listener this class was built with.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.listeners.SendPurchaseWithTipListener
import io.weldaria.terminalsdk.listeners.TransactionResultListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.runOnMainThread
import timber.log.Timber

internal class PurchaseWithTipUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
    private val txListener: TransactionResultListener
) {
    /**
     * Built on first use and then reused by every later call, so all purchases from one instance
     * go through a single SendTransactionUseCase.
     */
    private val delegate by lazy { SendTransactionUseCase(serverSwitcher, txListener) }

    /**
     * Returns false for a negative tip, otherwise whatever the delegate returns; the PIN,
     * intermediate-response and tokenization arguments pass through unchanged.
     */
    suspend operator fun invoke(
        readerEnvelope: ReaderEnvelope,
        location: Location,
        uuid: String,
        customerReferenceNumber: String,
        sendPurchaseWithTipListener: SendPurchaseWithTipListener,
        amount: Long,
        otherAmount: Long,
        afterPin: Boolean,
        isPinRequired: Boolean? = null,
        pinRetryCount: Int? = 0,
        onIntermediatePurchaseResponse: ((PurchaseResponse) -> SendTransactionUseCase.IntermediatePurchaseResponseAction)? = null,
        withTokenization: Boolean = false
    ): Boolean {
        // A tip of zero passes; only values below zero, for example -1, stop the purchase here.
        if (otherAmount < 0) {
            // Both callbacks run in one main-thread block, the transaction failure before the
            // local exception, with the same message.
            runOnMainThread {
                sendPurchaseWithTipListener.onSendTransactionFailure(
                    SendTransactionFailure.TransactionFailure(
                        message = "Tip amount cannot be negative"
                    )
                )
                sendPurchaseWithTipListener.onWeldariaException(WeldariaException.local("Tip amount cannot be negative"))
            }
            // Returns without calling the delegate.
            return false
        }

        Timber.tag("PurchaseWithTipUseCase").d("Processing purchase with amount=$amount and tip=$otherAmount")
        
        // Delegate to the main SendTransactionUseCase
        return delegate.invoke(
            readerEnvelope = readerEnvelope,
            location = location,
            uuid = uuid,
            customerReferenceNumber = customerReferenceNumber,
            surchargeAmount = null,
            taxPercentage = null,
            sendTransactionListener = sendPurchaseWithTipListener,
            afterPin = afterPin,
            isPinRequired = isPinRequired,
            pinRetryCount = pinRetryCount,
            onIntermediatePurchaseResponse = onIntermediatePurchaseResponse,
            withTokenization = withTokenization
        )
    }
}
