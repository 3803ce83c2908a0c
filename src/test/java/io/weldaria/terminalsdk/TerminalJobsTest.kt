package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.IntentDetails
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.listeners.*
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
        val id = newId()
        runBlocking {
            terminal.sendTransactionAndHandlePin(
                null, card(amount), prefs.getLocationOrDefault(), id, null, null, null,
                rec<SendTransactionListener>(), null, false, null, false, 0,
            )
        }
        return take("onSendTransactionCompleted") as PurchaseResponse
    }

    @Test
    fun paymentJobsWithoutACardRead() {
        assertTrue(terminal.isTerminalReady())
        val sale = purchase(1500)
        val saleId = sale.details.intentId
        val txn = sale.details.transactions.last()

        terminal.tipTransaction(saleId, 200, rec())
        assertEquals("approved", (take("onTipTransactionSuccess") as PurchaseResponse).status)

        terminal.refundWithoutTap(saleId, newId(), null, 500, rec())
        take("onRefundTransactionCompleted")

        val other = purchase(900).details.intentId
        terminal.reverseTransaction(other, rec())
        take("onReverseTransactionCompleted")

        terminal.getTransaction(saleId, rec())
        assertEquals(saleId, (take("onGetIntentSuccess") as IntentDetails).intentId)
        terminal.getTransactionList(1, 10, null, null, null, null, null, rec())
        take("onGetIntentsListSuccess")
        terminal.lookup(txn.events!!.first().rrn!!, rec())
        assertEquals(saleId, take("onLookupTransactionSuccess").toString())
        terminal.getPendingTotal(rec())
        take("onPendingTotalSuccess")
        terminal.sendConfirmation(txn.id, true, true, true, rec())
        take("onSendConfirmationSuccess")

        terminal.reconcile(rec())
        take("onReconcileCompleted")
        terminal.getReconciliationList(1, 10, null, null, rec())
        take("onGetReconciliationListSuccess")
    }
}
