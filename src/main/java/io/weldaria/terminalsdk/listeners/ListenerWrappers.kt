/*
 * Wraps an integrator's listener in an object of the same listener type, so SDK code can run its
 * own hook on a success or failure callback before the integrator receives it. Each extension
 * captures its receiver as the delegate and returns an anonymous object that calls the optional
 * hook and then the delegate, on the calling thread. Because the hooks default to no-ops, a call
 * with no arguments gives a plain pass-through. Only the ReadCardListener wrapper also implements
 * CoreTransactionUiMessageListener, and it hands UI messages to forwardCoreTransactionUiMessage.
 * Only the SendTransactionListener wrapper records delivery breadcrumbs, through
 * breadcrumbDelivery.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.softpos.library.TransactionUiMessage
import io.weldaria.terminalsdk.RoutingSession
import io.weldaria.terminalsdk.data.dto.AuthorizeResponse
import io.weldaria.terminalsdk.data.dto.CaptureResponse
import io.weldaria.terminalsdk.data.dto.Confirmed
import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.IncrementResponse
import io.weldaria.terminalsdk.data.dto.IntentResponseTurkey
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.data.dto.ReverseResponse
import io.weldaria.terminalsdk.data.dto.RoutingResponse
import io.weldaria.terminalsdk.data.dto.VoidAuthorizationResponse
import io.weldaria.terminalsdk.listeners.failures.AuthorizeFailure
import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationFailure
import io.weldaria.terminalsdk.listeners.failures.CaptureAuthorizationWithTapFailure
import io.weldaria.terminalsdk.listeners.failures.ConfirmationFailure
import io.weldaria.terminalsdk.listeners.failures.GenerateQrCodeFailure
import io.weldaria.terminalsdk.listeners.failures.IncrementAuthorizationFailure
import io.weldaria.terminalsdk.listeners.failures.OpenRefundFailure
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.listeners.failures.ReverseTransactionFailure
import io.weldaria.terminalsdk.listeners.failures.RoutingLookupFailure
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.listeners.failures.TipTransactionFailure
import io.weldaria.terminalsdk.listeners.failures.VoidFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * runCatching swallows any exception from CrashReportingHelper, so a failure in breadcrumb
 * reporting never stops the caller from going on to call the delegate. For example, callback
 * "onSendTransactionFailure" with outcome "failure" gives the message "delivering
 * onSendTransactionFailure (failure) to integrator", sent with the fixed strings "delivery" and
 * "INFO".
 */
private fun breadcrumbDelivery(callback: String, outcome: String) {
    runCatching {
        CrashReportingHelper.addBreadcrumb("delivery", "delivering $callback ($outcome) to integrator", "INFO")
    }
}


/**
 * Hooks exist only for card-read failure, reader error and reader dismissal. Every other
 * reader-state callback goes straight to the delegate, so the SDK can observe only these three
 * through this wrapper.
 */
internal fun ReadCardListener.forwardingListener(
    onReadCardFailure: (ReadCardFailure) -> Unit = { _ -> },
    onReaderError: (String?) -> Unit = { _ -> },
    onReaderDismissed: () -> Unit = {},
): ReadCardListener {
    // The receiver is captured under a separate name because inside the object expression `this`
    // means the wrapper itself, so calling a callback on `this` would recurse into the wrapper
    // instead of reaching the integrator.
    val delegate = this
    // If the delegate does not implement CoreTransactionUiMessageListener, the wrapper still
    // claims to. It accepts UI messages, and forwardCoreTransactionUiMessage then drops them
    // without calling anything.
    return object : ReadCardListener, CoreTransactionUiMessageListener {
        override fun onReadCardSuccess() {
            delegate.onReadCardSuccess()
        }

        override fun onReadCardFailure(readCardFailure: ReadCardFailure) {
            // The hook runs first and is not guarded, so if it throws, the delegate's
            // onReadCardFailure is never reached.
            onReadCardFailure(readCardFailure)
            delegate.onReadCardFailure(readCardFailure)
        }

        override fun onReaderWaiting() {
            delegate.onReaderWaiting()
        }

        override fun onReaderReading() {
            delegate.onReaderReading()
        }

        override fun onReaderRetry() {
            delegate.onReaderRetry()
        }

        override fun onPinEntering() {
            delegate.onPinEntering()
        }

        override fun onReaderFinished() {
            delegate.onReaderFinished()
        }

        override fun onReaderError(error: String?) {
            // A null error is passed unchanged to both the hook and the delegate. Neither this
            // wrapper nor the hook's default treats null specially.
            onReaderError(error)
            delegate.onReaderError(error)
        }

        override fun onReadingStarted() {
            delegate.onReadingStarted()
        }

        override fun onReaderClosed() {
            delegate.onReaderClosed()
        }

        override fun onReaderDisplayed() {
            delegate.onReaderDisplayed()
        }

        override fun onReaderDismissed() {
            // The dismissal hook takes no arguments. It runs before the delegate in the same way
            // as the other two hooks.
            onReaderDismissed()
            delegate.onReaderDismissed()
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            // Exceptions bypass every hook in this wrapper, so SDK code that needs to react to a
            // WeldariaException cannot do it through forwardingListener.
            delegate.onWeldariaException(weldaRiaException)
        }

        /**
         * Implements CoreTransactionUiMessageListener so the wrapper passes the same check as its
         * delegate. It reaches the delegate through the reflective lookup in forwardCoreTransactionUiMessage.
         */
        override fun onTransactionUiMessage(state: TransactionUiMessage?) {
            forwardCoreTransactionUiMessage(delegate, state)
        }
    }
}

// Delivers the message only when the target implements CoreTransactionUiMessageListener,
// which is looked up reflectively; any lookup or invocation error is ignored.
internal fun forwardCoreTransactionUiMessage(target: Any, state: TransactionUiMessage?) {
    // The interface is loaded by its fully qualified name. If the class cannot be loaded,
    // getOrNull yields null and the function returns without delivering anything.
    val c = runCatching { Class.forName("io.weldaria.terminalsdk.listeners.CoreTransactionUiMessageListener") }
        .getOrNull() ?: return
    // isInstance is the reflective form of an `is` check. Targets that do not implement the
    // interface get nothing, and no error is raised.
    if (!c.isInstance(target)) return
    runCatching {
        // getMethod needs a public method whose single parameter is exactly TransactionUiMessage,
        // and state may be null when it is passed on. runCatching also swallows any exception
        // thrown inside the target's own handler, because invoke reports it wrapped, so a failing
        // handler goes unnoticed here.
        c.getMethod("onTransactionUiMessage", TransactionUiMessage::class.java).invoke(target, state)
    }
}


/**
 * For both outcomes this runs the hook, then records a delivery breadcrumb, then calls the
 * delegate, in that order. onWeldariaException goes straight to the delegate with neither a hook
 * nor a breadcrumb.
 */
internal fun SendTransactionListener.forwardingListener(
    onSendTransactionFailure: (SendTransactionFailure) -> Unit = { _ -> },
    onSendTransactionCompleted: (PurchaseResponse) -> Unit = { _ -> },
): SendTransactionListener {
    val delegate = this
    // The smart cast keeps the richer subtype. When the delegate is a SendPurchaseWithTipListener,
    // the wrapper is one too, so later `is SendPurchaseWithTipListener` checks on the returned
    // object still succeed.
    if (delegate is SendPurchaseWithTipListener) {
        return object : SendPurchaseWithTipListener {
            override fun onSendTransactionCompleted(transactionResponse: PurchaseResponse) {
                onSendTransactionCompleted(transactionResponse)
                // The breadcrumb call is not wrapped around the hook, so a hook that throws leaves
                // no delivery breadcrumb and the delegate is not called. A recorded breadcrumb
                // therefore shows the hook returned normally.
                breadcrumbDelivery("onSendTransactionCompleted", "completed")
                delegate.onSendTransactionCompleted(transactionResponse)
            }

            override fun onSendTransactionFailure(sendTransactionFailure: SendTransactionFailure) {
                onSendTransactionFailure(sendTransactionFailure)
                // The failure path mirrors completion, with the outcome string "failure" and the
                // callback name as its label in the breadcrumb message.
                breadcrumbDelivery("onSendTransactionFailure", "failure")
                delegate.onSendTransactionFailure(sendTransactionFailure)
            }

            override fun onWeldariaException(weldaRiaException: WeldariaException) {
                delegate.onWeldariaException(weldaRiaException)
            }
        }
    }
    // This is the path for delegates that implement only the base interface. The steps and
    // breadcrumbs are identical to the subtype branch above.
    return object : SendTransactionListener {
        override fun onSendTransactionCompleted(transactionResponse: PurchaseResponse) {
            onSendTransactionCompleted(transactionResponse)
            breadcrumbDelivery("onSendTransactionCompleted", "completed")
            delegate.onSendTransactionCompleted(transactionResponse)
        }

        override fun onSendTransactionFailure(sendTransactionFailure: SendTransactionFailure) {
            onSendTransactionFailure(sendTransactionFailure)
            breadcrumbDelivery("onSendTransactionFailure", "failure")
            delegate.onSendTransactionFailure(sendTransactionFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * Kotlin picks this overload when the receiver's static type is SendPurchaseWithTipListener, and
 * picks the SendTransactionListener overload when the static type is the base interface. Unlike
 * that overload, this one records no breadcrumbs, so which callbacks leave a delivery trail
 * depends on how the caller's variable is typed.
 */
internal fun SendPurchaseWithTipListener.forwardingListener(
    onSendTransactionFailure: (SendTransactionFailure) -> Unit = { _ -> },
    onSendTransactionCompleted: (PurchaseResponse) -> Unit = { _ -> },
): SendPurchaseWithTipListener {
    val delegate = this
    return object : SendPurchaseWithTipListener {
        override fun onSendTransactionCompleted(transactionResponse: PurchaseResponse) {
            onSendTransactionCompleted(transactionResponse)
            // The completion hook and then the delegate get the same PurchaseResponse instance.
            // The wrapper neither copies nor alters it.
            delegate.onSendTransactionCompleted(transactionResponse)
        }

        override fun onSendTransactionFailure(sendTransactionFailure: SendTransactionFailure) {
            onSendTransactionFailure(sendTransactionFailure)
            delegate.onSendTransactionFailure(sendTransactionFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * The hook runs first, then the delegate. Here and in every wrapper below, onWeldariaException is
 * forwarded with no hook.
 */
internal fun InstallmentsListener.forwardingListener(
    onInstallmentsFailure: (SendTransactionFailure) -> Unit = { _ -> },
    onInstallmentsCompleted: (PurchaseResponse) -> Unit = { _ -> },
): InstallmentsListener {
    val delegate = this
    // The installments callbacks reuse SendTransactionFailure and PurchaseResponse, so hooks
    // written for send-transaction outcomes can be passed here unchanged.
    return object : InstallmentsListener {
        override fun onInstallmentsCompleted(transactionResponse: PurchaseResponse) {
            onInstallmentsCompleted(transactionResponse)
            delegate.onInstallmentsCompleted(transactionResponse)
        }

        override fun onInstallmentsFailure(sendTransactionFailure: SendTransactionFailure) {
            onInstallmentsFailure(sendTransactionFailure)
            delegate.onInstallmentsFailure(sendTransactionFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * The completion hook receives both the RoutingResponse and the RoutingSession. The same two
 * objects are then handed to the delegate in the same order.
 */
internal fun RoutingLookupListener.forwardingListener(
    onRoutingLookupFailure: (RoutingLookupFailure) -> Unit = { _ -> },
    onRoutingLookupCompleted: (RoutingResponse, RoutingSession) -> Unit = { _, _ -> },
): RoutingLookupListener {
    val delegate = this
    return object : RoutingLookupListener {
        override fun onRoutingLookupCompleted(response: RoutingResponse, session: RoutingSession) {
            onRoutingLookupCompleted(response, session)
            delegate.onRoutingLookupCompleted(response, session)
        }

        override fun onRoutingLookupFailure(routingLookupFailure: RoutingLookupFailure) {
            onRoutingLookupFailure(routingLookupFailure)
            delegate.onRoutingLookupFailure(routingLookupFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * The generic parameter names onFailure and onCompleted map to onOpenRefundFailure and
 * onOpenRefundCompleted. The hooks take OpenRefundFailure and RefundResponse.
 */
internal fun OpenRefundListener.forwardingListener(
    onFailure: (OpenRefundFailure) -> Unit = { _ -> },
    onCompleted: (RefundResponse) -> Unit = { _ -> },
): OpenRefundListener {
    val delegate = this
    return object : OpenRefundListener {
        override fun onOpenRefundCompleted(refundResponse: RefundResponse) {
            onCompleted(refundResponse)
            delegate.onOpenRefundCompleted(refundResponse)
        }

        override fun onOpenRefundFailure(openRefundFailure: OpenRefundFailure) {
            onFailure(openRefundFailure)
            delegate.onOpenRefundFailure(openRefundFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * The refund-transaction hooks share RefundResponse with the open-refund wrapper but take their
 * own failure type, RefundTransactionFailure.
 */
internal fun RefundTransactionListener.forwardingListener(
    onFailure: (RefundTransactionFailure) -> Unit = { _ -> },
    onCompleted: (RefundResponse) -> Unit = { _ -> },
): RefundTransactionListener {
    val delegate = this
    return object : RefundTransactionListener {
        override fun onRefundTransactionCompleted(refundResponse: RefundResponse) {
            onCompleted(refundResponse)
            delegate.onRefundTransactionCompleted(refundResponse)
        }

        override fun onRefundTransactionFailure(refundTransactionFailure: RefundTransactionFailure) {
            onFailure(refundTransactionFailure)
            delegate.onRefundTransactionFailure(refundTransactionFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * A purchase void completes with IntentResponseTurkey rather than PurchaseResponse but fails with
 * SendTransactionFailure, so its failure hook has the same signature as the send-transaction one.
 */
internal fun SendPurchaseVoidListener.forwardingListener(
    onFailure: (SendTransactionFailure) -> Unit = { _ -> },
    onCompleted: (IntentResponseTurkey) -> Unit = { _ -> },
): SendPurchaseVoidListener {
    val delegate = this
    return object : SendPurchaseVoidListener {
        override fun onSendPurchaseVoidCompleted(purchaseVoidResponse: IntentResponseTurkey) {
            onCompleted(purchaseVoidResponse)
            delegate.onSendPurchaseVoidCompleted(purchaseVoidResponse)
        }

        /**
         * The hook sees the failure before the integrator does. If it throws,
         * onSendPurchaseVoidFailure is never delivered.
         */
        override fun onSendPurchaseVoidFailure(sendPurchaseVoidFailure: SendTransactionFailure) {
            onFailure(sendPurchaseVoidFailure)
            delegate.onSendPurchaseVoidFailure(sendPurchaseVoidFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * A refund void fails with RefundTransactionFailure, the type the refund-transaction wrapper uses,
 * and completes with the same IntentResponseTurkey as a purchase void.
 */
internal fun RefundVoidListener.forwardingListener(
    onFailure: (RefundTransactionFailure) -> Unit = { _ -> },
    onCompleted: (IntentResponseTurkey) -> Unit = { _ -> },
): RefundVoidListener {
    val delegate = this
    return object : RefundVoidListener {
        override fun onRefundVoidCompleted(refundVoidResponse: IntentResponseTurkey) {
            onCompleted(refundVoidResponse)
            delegate.onRefundVoidCompleted(refundVoidResponse)
        }

        override fun onRefundVoidFailure(refundTransactionFailure: RefundTransactionFailure) {
            onFailure(refundTransactionFailure)
            delegate.onRefundVoidFailure(refundTransactionFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * Authorization hooks take AuthorizeResponse and AuthorizeFailure. The capture, void and increment
 * wrappers that follow take different payload types, so their hooks are not interchangeable with
 * these.
 */
internal fun AuthorizeListener.forwardingListener(
    onFailure: (AuthorizeFailure) -> Unit = { _ -> },
    onCompleted: (AuthorizeResponse) -> Unit = { _ -> },
): AuthorizeListener {
    val delegate = this
    return object : AuthorizeListener {
        override fun onAuthorizeCompleted(response: AuthorizeResponse) {
            onCompleted(response)
            delegate.onAuthorizeCompleted(response)
        }

        override fun onAuthorizeFailure(authorizeFailure: AuthorizeFailure) {
            onFailure(authorizeFailure)
            delegate.onAuthorizeFailure(authorizeFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * Capture completion delivers a CaptureResponse, and failure delivers CaptureAuthorizationFailure.
 */
internal fun CaptureAuthorizationListener.forwardingListener(
    onFailure: (CaptureAuthorizationFailure) -> Unit = { _ -> },
    onCompleted: (CaptureResponse) -> Unit = { _ -> },
): CaptureAuthorizationListener {
    val delegate = this
    return object : CaptureAuthorizationListener {
        override fun onCaptureAuthorizationCompleted(captureAuthorization: CaptureResponse) {
            onCompleted(captureAuthorization)
            delegate.onCaptureAuthorizationCompleted(captureAuthorization)
        }

        override fun onCaptureAuthorizationFailure(captureAuthorizationFailure: CaptureAuthorizationFailure) {
            onFailure(captureAuthorizationFailure)
            delegate.onCaptureAuthorizationFailure(captureAuthorizationFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * The tap variant completes with the same CaptureResponse as a plain capture but has its own
 * failure type, so a failure hook written for one capture wrapper will not type-check against the
 * other.
 */
internal fun CaptureAuthorizationWithTapListener.forwardingListener(
    onFailure: (CaptureAuthorizationWithTapFailure) -> Unit = { _ -> },
    onCompleted: (CaptureResponse) -> Unit = { _ -> },
): CaptureAuthorizationWithTapListener {
    val delegate = this
    return object : CaptureAuthorizationWithTapListener {
        override fun onCaptureAuthorizationWithTapCompleted(captureAuthorization: CaptureResponse) {
            onCompleted(captureAuthorization)
            delegate.onCaptureAuthorizationWithTapCompleted(captureAuthorization)
        }

        /**
         * The failure parameter is named like the plain-capture one but has the type
         * CaptureAuthorizationWithTapFailure. The hook and the delegate both receive that
         * instance.
         */
        override fun onCaptureAuthorizationWithTapFailure(captureAuthorizationFailure: CaptureAuthorizationWithTapFailure) {
            onFailure(captureAuthorizationFailure)
            delegate.onCaptureAuthorizationWithTapFailure(captureAuthorizationFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * Void completion carries a VoidAuthorizationResponse. Its failure type, VoidFailure, is separate
 * from the failure types of the purchase and refund void wrappers above.
 */
internal fun VoidListener.forwardingListener(
    onFailure: (VoidFailure) -> Unit = { _ -> },
    onCompleted: (VoidAuthorizationResponse) -> Unit = { _ -> },
): VoidListener {
    val delegate = this
    return object : VoidListener {
        override fun onVoidCompleted(voidResponse: VoidAuthorizationResponse) {
            onCompleted(voidResponse)
            delegate.onVoidCompleted(voidResponse)
        }

        override fun onVoidFailure(voidFailure: VoidFailure) {
            onFailure(voidFailure)
            delegate.onVoidFailure(voidFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * Reversal hooks take ReverseResponse on completion and ReverseTransactionFailure on failure,
 * running before the integrator's callbacks.
 */
internal fun ReverseTransactionListener.forwardingListener(
    onFailure: (ReverseTransactionFailure) -> Unit = { _ -> },
    onCompleted: (ReverseResponse) -> Unit = { _ -> },
): ReverseTransactionListener {
    val delegate = this
    return object : ReverseTransactionListener {
        override fun onReverseTransactionCompleted(reverseTransactionResponse: ReverseResponse) {
            onCompleted(reverseTransactionResponse)
            delegate.onReverseTransactionCompleted(reverseTransactionResponse)
        }

        override fun onReverseTransactionFailure(reverseTransactionFailure: ReverseTransactionFailure) {
            onFailure(reverseTransactionFailure)
            delegate.onReverseTransactionFailure(reverseTransactionFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * Increment completion carries an IncrementResponse and failure an IncrementAuthorizationFailure,
 * each passed unchanged to the hook and then to the delegate.
 */
internal fun IncrementAuthorizationListener.forwardingListener(
    onFailure: (IncrementAuthorizationFailure) -> Unit = { _ -> },
    onCompleted: (IncrementResponse) -> Unit = { _ -> },
): IncrementAuthorizationListener {
    val delegate = this
    return object : IncrementAuthorizationListener {
        override fun onIncrementAuthorizationCompleted(incrementAuthorization: IncrementResponse) {
            onCompleted(incrementAuthorization)
            delegate.onIncrementAuthorizationCompleted(incrementAuthorization)
        }

        override fun onIncrementAuthorizationFailure(incrementAuthorizationFailure: IncrementAuthorizationFailure) {
            onFailure(incrementAuthorizationFailure)
            delegate.onIncrementAuthorizationFailure(incrementAuthorizationFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * The tip callbacks use a Success suffix, and the hook parameter is onSuccess instead of
 * onCompleted. Its payload is the same PurchaseResponse type that send-transaction completion
 * uses.
 */
internal fun TipTransactionListener.forwardingListener(
    onFailure: (TipTransactionFailure) -> Unit = { _ -> },
    onSuccess: (PurchaseResponse) -> Unit = { _ -> },
): TipTransactionListener {
    val delegate = this
    return object : TipTransactionListener {
        override fun onTipTransactionSuccess(tipResponse: PurchaseResponse) {
            onSuccess(tipResponse)
            delegate.onTipTransactionSuccess(tipResponse)
        }

        override fun onTipTransactionFailure(tipTransactionFailure: TipTransactionFailure) {
            onFailure(tipTransactionFailure)
            delegate.onTipTransactionFailure(tipTransactionFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * The confirmation failure parameter is named error but is a ConfirmationFailure object, not a
 * string. The success hook receives a Confirmed value.
 */
internal fun SendConfirmationListener.forwardingListener(
    onFailure: (ConfirmationFailure) -> Unit = { _ -> },
    onSuccess: (Confirmed) -> Unit = { _ -> },
): SendConfirmationListener {
    val delegate = this
    return object : SendConfirmationListener {
        override fun onSendConfirmationSuccess(confirmed: Confirmed) {
            onSuccess(confirmed)
            delegate.onSendConfirmationSuccess(confirmed)
        }

        /**
         * If the hook throws, onSendConfirmationFailure is never called, and the integrator gets
         * no failure notice for this confirmation.
         */
        override fun onSendConfirmationFailure(error: ConfirmationFailure) {
            onFailure(error)
            delegate.onSendConfirmationFailure(error)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}


/**
 * QR code generation follows the same hook-then-delegate pattern, with GeneratedQRCode on success
 * and GenerateQrCodeFailure on failure.
 */
internal fun GenerateQrCodeListener.forwardingListener(
    onFailure: (GenerateQrCodeFailure) -> Unit = { _ -> },
    onSuccess: (GeneratedQRCode) -> Unit = { _ -> },
): GenerateQrCodeListener {
    val delegate = this
    return object : GenerateQrCodeListener {
        override fun onGenerateQrCodeSuccess(qrCode: GeneratedQRCode) {
            // The generated QR code object reaches the SDK hook first and then the integrator.
            // Both receive the same instance.
            onSuccess(qrCode)
            delegate.onGenerateQrCodeSuccess(qrCode)
        }

        override fun onGenerateQrCodeFailure(generateQrCodeFailure: GenerateQrCodeFailure) {
            onFailure(generateQrCodeFailure)
            delegate.onGenerateQrCodeFailure(generateQrCodeFailure)
        }

        override fun onWeldariaException(weldaRiaException: WeldariaException) {
            delegate.onWeldariaException(weldaRiaException)
        }
    }
}
