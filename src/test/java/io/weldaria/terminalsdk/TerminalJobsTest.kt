/*
 * Drives Terminal's public jobs that need no card read against BackendStub, one listener callback
 * per step. The purchase helper calls sendTransactionAndHandlePin directly with a card envelope,
 * and the other jobs refer to the resulting intents and transactions. Each test reads the next
 * recorded callback with take or await, and compares backend.requests counts to show that refusals
 * send nothing. The SA terminal and the runtime unsupported-operations list make up the country
 * gate. That list is global, so the last test resets it in a finally block.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.InstallmentOption
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.*
import io.weldaria.terminalsdk.data.usecases.CancelTransactionUseCase
import io.weldaria.terminalsdk.listeners.*
import io.weldaria.terminalsdk.listeners.failures.DeleteProductFailure
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Terminal's jobs that read no card, through its public methods, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TerminalJobsTest : TerminalTestBase() {

    /** A purchase as the purchase job sends it once the card was read. */
    private fun purchase(amount: Long): PurchaseResponse {
        // A new intent id per call, so each purchase gets its own slot and backend intent.
        val id = newId()
        runBlocking {
            // Called directly with a null envelope and card(amount), skipping the reader;
            // runBlocking waits for the suspend call to finish before the result is taken.
            terminal.sendTransactionAndHandlePin(
                null, card(amount), prefs.getLocationOrDefault(), id, null, null, null,
                rec<SendTransactionListener>(), null, false, null, false, 0,
            )
        }
        return take("onSendTransactionCompleted") as PurchaseResponse
    }

    @Test
    fun paymentJobsWithoutACardRead() {
        // The default test terminal is ready before any job runs.
        assertTrue(terminal.isTerminalReady())
        val sale = purchase(1500)
        val saleId = sale.details.intentId
        // The last transaction's id is used later for the receipts check and the confirmation.
        val txn = sale.details.transactions.last()

        // A 200 tip on the 1500 sale is reported back as an approved purchase.
        terminal.tipTransaction(saleId, 200, rec())
        assertEquals("approved", (take("onTipTransactionSuccess") as PurchaseResponse).status)

        // 500 of the 1500 sale is refunded under a new id, with no card read.
        terminal.refundWithoutTap(saleId, newId(), null, 500, rec())
        take("onRefundTransactionCompleted")

        // A second sale, separate from the first, is the one reversed and looked up.
        val other = purchase(900).details
        terminal.reverseTransaction(other.intentId, rec())
        assertEquals("reversed", (take("onReverseTransactionCompleted") as ReverseResponse).status)

        terminal.getTransaction(saleId, rec())
        assertEquals(saleId, (take("onGetIntentSuccess") as IntentDetails).intentId)
        // Page 1 with 10 per page and every filter left null.
        terminal.getTransactionList(1, 10, null, null, null, null, null, rec())
        take("onGetIntentsListSuccess")
        // Each transaction has its own RRN: the second purchase's finds the second.
        terminal.lookup(other.transactions.last().events!!.first().rrn!!, rec())
        assertTrue(take("onLookupTransactionSuccess").toString().contains(other.intentId))
        // The terminal is the stand-in's USA terminal: its amounts are in US dollars.
        terminal.getPendingTotal(rec())
        assertTrue(take("onPendingTotalSuccess").toString().contains("english=USD"))
        // The intent's receipts URL serves the receipts of its transactions.
        assertTrue(java.net.URL(sale.details.receiptsUrl).readText().contains(txn.id))
        // Confirmation goes by transaction id, not intent id.
        terminal.sendConfirmation(txn.id, true, true, true, rec())
        take("onSendConfirmationSuccess")

        terminal.reconcile(rec())
        take("onReconcileCompleted")
        terminal.getReconciliationList(1, 10, null, null, rec())
        take("onGetReconciliationListSuccess")
    }

    @Test
    fun authorizationJobs() {
        // Authorizes through the use case Terminal provides, with a card and no reader, and
        // returns the new intent id.
        fun authorization(amount: Long): String {
            val id = newId()
            runBlocking {
                terminal.provideAuthorizeUseCase()(card(amount), prefs.getLocationOrDefault(), id, authorizeListener = rec<AuthorizeListener>())
            }
            take("onAuthorizeCompleted")
            return id
        }
        val auth = authorization(1000)
        // Adds 300 to the 1000 authorization, so 1300 is captured next.
        terminal.incrementAuthorization(300, auth, newId(), rec())
        take("onIncrementAuthorizationCompleted")
        terminal.captureAuthorization(1300, newId(), auth, rec())
        take("onCaptureAuthorizationCompleted")
        // A fresh 700 authorization is voided with a null amount.
        terminal.voidAuthorization(authorization(700), null, rec())
        take("onVoidCompleted")

        // A batch capture captures every open authorization; then none is left to capture.
        authorization(400)
        authorization(600)
        // Open at this point: the 400 and 600 authorizations; the 1000 one was captured and the
        // 700 one voided.
        terminal.batchCapture(rec())
        assertEquals(BatchCaptureResponse(true), take("onBatchCaptureCompleted"))
        terminal.batchCapture(rec())
        assertEquals(BatchCaptureResponse(false), take("onBatchCaptureCompleted"))
    }

    @Test
    fun routingJobsOnASession() {
        terminal.getRoutingProfile(rec())
        val profile = take("onGetRoutingProfileSuccess") as RoutingProfile
        // The first terminal's acquirer id in the routing profile is the target of both routing
        // jobs.
        val acquirer = profile.terminals.first().terminalInfo.acquirerTerminalId

        val session = RoutingSession(card(2500), newId(), false)
        terminal.routingExecute(session, acquirer, null, rec())
        // The same session can't be executed twice while the first execute is in flight.
        terminal.routingExecute(session, acquirer, null, rec())
        // await waits for the duplicate refusal; the first execute still completes, and take reads
        // its completion afterwards.
        assertTrue(await("onSendTransactionFailure") is SendTransactionFailure.DuplicateInFlightIntent)
        take("onSendTransactionCompleted")

        val options = listOf(InstallmentOption(3, 0.0, "3x", 25.0), InstallmentOption(6, 1.5, "6x", 25.4))
        terminal.routingInstallments(RoutingSession(card(2500), newId(), false), acquirer, options, null, rec())
        // Lets the installments job reach the reader's sheet before the selection is emitted.
        settle()
        // The customer picks 3 instalments on the reader's installment sheet.
        UIStateManager.installmentSelection.tryEmit(UIStateManager.InstallmentSelectionEvent.Selected(3))
        take("onSendTransactionCompleted")
        // Shows that the installments request reached the backend.
        assertTrue(backend.requests.contains("POST terminals/v2/intents/routing/installments"))
    }

    @Test
    fun cashierJobsOnALoggedInTerminal() {
        // Made on the default terminal before login; its intent id is later shared as a receipt.
        val sale = purchase(1200).details.intentId
        val loggedIn = jwtLoginTerminal()
        // A terminal logged in by JWT does not report itself ready.
        assertTrue(!loggedIn.isTerminalReady())
        loggedIn.createProduct(CreateProductParams(" Tea ", "Green tea", 4.5, false), rec())
        val tea = take("onCreateProductSuccess") as Product
        // The product name is stored trimmed.
        assertEquals("Tea", tea.name)
        loggedIn.createProduct(CreateProductParams("Coffee", "Black", 6.0, false), rec())
        take("onCreateProductSuccess")
        loggedIn.getAllProducts(1, 10, rec())
        assertTrue(take("onGetAllProductsSuccess").toString().contains("Coffee"))
        loggedIn.deleteProduct(tea.id, rec())
        take("onDeleteProductSuccess")

        // Two invoices, so the second can be fetched by id and both can be shared.
        val invoices = List(2) {
            loggedIn.createInvoice(CreateInvoiceParams(listOf(CreateInvoiceItemParams("Tea", 2.0, 4.5)), 15.0, " cash "), rec())
            take("onCreateInvoiceSuccess") as CreateInvoiceResponse
        }
        loggedIn.getInvoice(invoices[1].id, rec())
        take("onGetInvoiceSuccess")
        loggedIn.getInvoiceList(1, 10, rec())
        take("onGetInvoiceListSuccess")
        for (invoice in invoices) {
            loggedIn.shareInvoice(ShareInvoiceParams(email = "sara@example.com", invoiceId = invoice.id, method = "EMAIL"), rec())
            take("onShareInvoiceSuccess")
        }
        loggedIn.shareReceipt(ShareReceiptParams(mobile = "+966500000001", transactionUuid = sale, method = "sms"), rec())
        take("onShareReceiptSuccess")

        // CashierValidation's own messages, before any request.
        val sent = backend.requests.size
        loggedIn.deleteProduct(" ", rec())
        assertEquals("productId cannot be blank", (take("onDeleteProductFailure") as DeleteProductFailure.GeneralFailure).message)
        loggedIn.getInvoiceList(0, 10, rec())
        assertTrue(take("onGetInvoiceListFailure").toString().contains("page must be greater than or equal to 1"))
        loggedIn.createInvoice(CreateInvoiceParams(emptyList(), 15.0, "CASH"), rec())
        assertTrue(take("onCreateInvoiceFailure").toString().contains("items cannot be empty"))
        assertEquals(sent, backend.requests.size)
    }

    @Test
    fun cancelByReflectionAndDisconnect() {
        // An approved sale, used below as the intent the cancel use case must refuse.
        val sale = purchase(1200).details.intentId
        terminal.createProxyRoom(rec())
        take("onCreateProxyRoomSuccess")

        // The host bridge reaches the cancel use case by reflection on the terminal: a pending
        // (QR) intent is canceled, an approved one is refused with the server's message.
        val pending = newId()
        terminal.generateQrCode(pending, "8.00", null, null, rec())
        take("onGenerateQrCodeSuccess")
        // getDeclaredMethod finds the method even when it is private; isAccessible lets it be
        // invoked.
        val useCase = terminal.javaClass.getDeclaredMethod("provideCancelTransactionUseCase")
            .apply { isAccessible = true }.invoke(terminal) as CancelTransactionUseCase
        runBlocking { useCase(pending, newId(), rec()) }
        take("onCancelTransactionSuccess")
        runBlocking { useCase(sale, newId(), rec()) }
        assertTrue(take("onCancelTransactionFailure").toString().contains("can't be canceled"))

        terminal.disconnectTerminal(rec<io.weldaria.softpos.library.DisconnectCallBack>())
        take("onSuccess")
        // After disconnecting, the terminal is no longer ready and its last request was the
        // disconnect.
        assertTrue(!terminal.isTerminalReady() && backend.requests.last() == "POST terminals/v1/disconnect")
    }

    @Test
    fun refusalsReachTheirFailureCallbacks() {
        // Invalid amounts and missing ids are refused with the code's failures before any request.
        val sent = backend.requests.size
        terminal.tipTransaction(newId(), 0, rec())
        assertTrue(take("onTipTransactionFailure").toString().contains("Invalid payment amount"))
        // An amount this large is refused before any request, as the amount 0 and -5 cases below
        // are.
        terminal.incrementAuthorization(1_000_000_000_000, newId(), newId(), rec())
        take("onIncrementAuthorizationFailure")
        terminal.captureAuthorization(-5, newId(), newId(), rec())
        take("onCaptureAuthorizationFailure")
        // Voiding with amount 0 fails as well.
        terminal.voidAuthorization(newId(), 0, rec())
        take("onVoidFailure")
        terminal.refundWithoutTap(newId(), newId(), null, 0, rec())
        take("onRefundTransactionFailure")
        terminal.qrVoid(" ", newId(), listener = rec())
        assertTrue(take("onQrVoidFailure").toString().contains("intentId is required"))
        terminal.qrRefund("", newId(), rec())
        assertTrue(take("onQrRefundFailure").toString().contains("intentUUID is required"))
        assertEquals(sent, backend.requests.size)

        // A server refusal reaches the job's failure callback with the server's message.
        terminal.purchaseWithTokenization("1500", "no-such-token", newId(), null, null, null, rec())
        // The token is unknown to the backend, and its message names the token.
        assertTrue(take("onSendTransactionFailure").toString().contains("no-such-token"))

        // The country gate: the USA-only jobs are refused elsewhere, any job by the runtime list.
        val sa = newTerminal(Country.SA)
        sa.purchaseWithTokenization("1500", "t", newId(), null, null, null, rec())
        assertEquals(
            SendTransactionFailure.TransactionFailure(
                "Operation 'purchaseWithTokenization' is not supported in SA. It is available only in USA."
            ),
            take("onSendTransactionFailure"),
        )
        sa.refundWithoutTap(newId(), newId(), null, 100, rec())
        assertTrue(take("onRefundTransactionFailure").toString().contains("'refundWithoutTap' is not supported in SA"))
        // Marks RECONCILE unsupported in SA at runtime; finally clears the list so later tests are
        // not affected.
        CountryOperationSupport.setRuntimeUnsupportedOperations(mapOf(Country.SA to setOf(TerminalOperation.RECONCILE)))
        try {
            sa.reconcile(rec())
            take("onReconcileFailure")
        } finally {
            CountryOperationSupport.setRuntimeUnsupportedOperations(emptyMap())
        }
        // Of all these cases, only the tokenized purchase on the default terminal reached the
        // backend; requests ending in "/refresh" are left out of the count.
        assertEquals(sent + 1, backend.requests.count { !it.endsWith("/refresh") })
    }
}
