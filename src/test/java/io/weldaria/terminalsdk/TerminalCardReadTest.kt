package io.weldaria.terminalsdk

import android.content.Intent
import android.os.Looper
import io.weldaria.softpos.library.ReaderJobState
import io.weldaria.softpos.reader_ui.ReadCardUIParams
import io.weldaria.softpos.reader_ui.ReaderCoreUI
import io.weldaria.softpos.reader_ui.ReaderStateActivity
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.softpos.reader_ui.utils.CallbackRegistry
import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.stub.backend.BackendStub
import io.weldaria.terminalsdk.data.dto.IntentResponseTurkey
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.DuplicateInFlightIntentException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import io.weldaria.softpos.library.ReaderEnvelope as LibraryReaderEnvelope

/** Terminal's card-read jobs: as far as they go before the kernel's hidden strings stop the read. */
@RunWith(RobolectricTestRunner::class)
class TerminalCardReadTest : TerminalTestBase() {

    private fun readerStarted(): Intent? =
        shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == ReaderStateActivity::class.java.name }

    @Test
    fun eachCardJobShowsTheReaderRefusesItsIntentTwiceAndIsDismissedByCancelReading() {
        val jobs: List<(String) -> Unit> = listOf(
            { terminal.purchase(1500, null, it, null, null, null, rec(), rec()) },
            { terminal.purchaseWithTip(1500, 100, null, it, "ref", rec(), rec()) },
            { terminal.installments(3000, 3, null, it, "ref", rec(), rec()) },
            { terminal.refund(500, null, newId(), it, "ref", rec(), rec()) },
            { terminal.openRefund(500, null, it, "ref", rec(), rec()) },
            { terminal.authorize(1500, null, it, null, null, null, rec(), rec()) },
            { terminal.captureAuthorizationWithTap(1500, it, newId(), rec(), rec()) },
            { terminal.voidAuthorizationWithTap(null, it, newId(), rec(), null, rec()) },
            { terminal.routingLookup(1500, it, null, readCardListener = rec(), routingLookupListener = rec()) },
            { terminal.purchaseVoid(1500, null, it, null, rec(), rec()) },
            { terminal.refundVoid(500, null, it, "ref", rec(), rec()) },
        )
        for (job in jobs) {
            val id = newId()
            job(id)
            settle()
            assertTrue(readerStarted() != null)
            job(id)
            settle()
            assertTrue(calls.toString(), calls.any { it.second is DuplicateInFlightIntentException })
            assertNull(readerStarted())
            terminal.cancelReading()
            take("onReaderDismissed")
            // The slot is free again once the reader was dismissed.
            job(id)
            settle()
            assertTrue(readerStarted() != null)
            terminal.cancelReading()
            take("onReaderDismissed")
        }

        // Invalid amounts are refused before the reader starts.
        terminal.purchase(0, null, newId(), null, null, null, rec(), rec())
        assertTrue(take("onSendTransactionFailure").toString().contains("Invalid payment amount"))
        terminal.installments(1500, 0, null, newId(), "ref", rec(), rec())
        take("onInstallmentsFailure")
        assertNull(readerStarted())
    }

    @Test
    fun theReadStopsInTheKernelAndAStalledReadIsTerminalized() {
        val id = newId()
        terminal.purchase(1500, null, id, null, null, null, rec(), rec())
        settle()
        // The reader screen reports it is up (as its activity does) and the read goes to the
        // reader core.
        val key = readerStarted()!!.getStringExtra("callbackKey")!!
        CallbackRegistry.get(key)!!.first(activity)
        await("onReaderError")
        settle()
        // The reader core reaches the kernel's hidden class table or its unnamed native library:
        // the failed read is reported once.
        assertEquals("onReaderDisplayed", calls.first().first)
        val error = calls.filter { it.first == "onReaderError" }.map { it.second.toString() }.single()
        assertTrue(error, error.startsWith("hidden class table entry") || error.startsWith("no  in java.library.path"))
        assertTrue(terminal.tryAcquirePurchase(id))
        terminal.releasePurchase(id)
        calls.clear()

        // A transaction held in a blocking reader state past the stall limit is terminalized:
        // the listener hears of it and the intent's slot is released.
        val stalled = newId()
        terminal.purchase(1500, null, stalled, null, null, null, rec(), rec())
        settle()
        UIStateManager.transactionState.value = UIStateManager.TransactionState.Processing
        settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Terminal.STALL_TIMEOUT_MS + 1))
        assertEquals(terminal.stalledTransactionMessage, (take("onSendTransactionFailure") as
            io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure.TransactionFailure).message)
        assertTrue(terminal.tryAcquirePurchase(stalled))
        terminal.releasePurchase(stalled)
    }

    @Test
    fun afterTheReadThePurchaseAsksForThePinAndCountsItsRetries() {
        // The backend asks this card for a PIN: the PIN screen is requested and the PIN job is
        // started on the reader.
        val id = newId()
        val envelope = LibraryReaderEnvelope(BackendStub.cardEnvelope(1500, pinRequired = true))
        runBlocking {
            terminal.sendTransactionAndHandlePin(
                envelope, card(1500, pinRequired = true), prefs.getLocationOrDefault(), id, null, null, null,
                rec<SendTransactionListener>(), null, false, null, false, 0,
            )
        }
        // The PIN job stops at the kernel's hidden class table and the purchase fails with it.
        assertTrue(take("onSendTransactionFailure").toString().contains("Pin Read Error: hidden class table entry"))

        // The third retry is the last: the purchase then fails instead of asking again.
        terminal.readerEnvelope = card(1500, pinRequired = true)
        runBlocking {
            PinFlowRetryAction(
                terminal, prefs.getLocationOrDefault(), id, null, null, null, rec(), 2, false, null, false, envelope,
            )(this)
        }
        assertTrue(await("onSendTransactionFailure").toString().contains("Pin retry count exceeded"))
        assertNone("onSendTransactionCompleted")
    }

    /** The card is read for the read on screen: the result goes to the SDK's read callback, then the screen closes. */
    private fun tap(reader: ReaderCoreUI, amount: Long) {
        settle()
        val params = mockingDetails(reader).invocations.last { it.method.name == "readCard" }.arguments[0] as ReadCardUIParams
        params.readerJobCallBack.onReaderStateChanged(ReaderJobState.Reader.ReaderResult(LibraryReaderEnvelope(BackendStub.cardEnvelope(amount))))
        params.readerUIDisplayListener!!.onClosed()
    }

    @Test
    fun finishedCardJobsFreeTheirIntentAndApprovedRefundsAreReportedApproved() {
        // The kernel can't read a card on a JVM: a reader that hands the SDK the stand-in's card instead.
        val reader = mock(ReaderCoreUI::class.java)
        terminal.activeReaderCore = reader
        val sale = newId()
        terminal.purchase(1500, null, sale, null, null, null, rec(), rec())
        tap(reader, 1500)
        assertEquals("approved", (take("onSendTransactionCompleted") as PurchaseResponse).status)
        terminal.purchaseVoid(1500, null, sale, null, rec(), rec())
        tap(reader, 1500)
        assertEquals("approved", (take("onSendPurchaseVoidCompleted") as IntentResponseTurkey).status)

        val refunded = newId()
        terminal.purchase(900, null, refunded, null, null, null, rec(), rec())
        tap(reader, 900)
        take("onSendTransactionCompleted")
        val refund = newId()
        terminal.refund(400, null, refunded, refund, "ref", rec(), rec())
        tap(reader, 400)
        assertEquals("approved", (take("onRefundTransactionCompleted") as RefundResponse).status)
        terminal.refundVoid(400, null, refund, "ref", rec(), rec())
        tap(reader, 400)
        take("onRefundVoidCompleted")
        terminal.openRefund(300, null, newId(), "ref", rec(), rec())
        tap(reader, 300)
        assertEquals("approved", (take("onOpenRefundCompleted") as RefundResponse).status)

        // While a read is on screen, the same intent is refused as in flight and another intent as a
        // read in progress; neither refusal keeps the first intent from finishing and being voided.
        val first = newId()
        terminal.purchase(1500, null, first, null, null, null, rec(), rec())
        terminal.purchase(1500, null, first, null, null, null, rec(), rec())
        assertTrue(take("onSendTransactionFailure") is SendTransactionFailure.DuplicateInFlightIntent)
        val other = newId()
        terminal.purchase(1500, null, other, null, null, null, rec(), rec())
        assertEquals("Transaction already in progress", take("onReaderError"))
        assertEquals(first, Terminal.currentInFlightIntentId)
        tap(reader, 1500)
        take("onSendTransactionCompleted")
        terminal.purchaseVoid(1500, null, first, null, rec(), rec())
        tap(reader, 1500)
        take("onSendPurchaseVoidCompleted")
        assertTrue(terminal.tryAcquirePurchase(other))
        terminal.releasePurchase(other)
    }

    @Test
    fun theClosingScreenOfAFailedReadLeavesItsRetryOnScreen() {
        val reader = mock(ReaderCoreUI::class.java)
        terminal.activeReaderCore = reader
        fun reads() = mockingDetails(reader).invocations.filter { it.method.name == "readCard" }.map { it.arguments[0] as ReadCardUIParams }
        // One listener object for every call, as a host may pass it.
        val listener = rec<ReadCardListener>()
        val x = newId()
        terminal.purchase(1500, null, x, null, null, null, listener, rec())
        settle()
        val failed = reads().single()
        failed.readerJobCallBack.onReaderError(WeldaRiaError.GeneralError("no card"))
        take("onReaderError")
        // X is retried while the failed read's screen is up; that screen closes as the retry's opens.
        terminal.purchase(1500, null, x, null, null, null, listener, rec())
        settle()
        assertEquals(2, reads().size)
        failed.readerUIDisplayListener!!.onClosed()
        take("onReaderClosed")

        terminal.purchase(1500, null, newId(), null, null, null, listener, rec())
        assertEquals("Transaction already in progress", take("onReaderError"))
        terminal.cancelReading()
        take("onReaderDismissed")
        terminal.purchase(1500, null, x, null, null, null, listener, rec())
        settle()
        assertEquals(3, reads().size)
    }
}
