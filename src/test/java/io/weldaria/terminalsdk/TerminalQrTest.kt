package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.QrUiCallbacks
import io.weldaria.softpos.reader_ui.QrUiSessionRegistry
import io.weldaria.softpos.reader_ui.ReaderStateActivity
import io.weldaria.softpos.reader_ui.utils.CallbackRegistry
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Terminal's QR payment jobs against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TerminalQrTest : TerminalTestBase() {

    /** Starts a QR payment with its screen; returns the screen's session id. */
    private fun qrWithUi(id: String, amount: String): String {
        terminal.generateQrCodeWithUi(id, amount, null, null, true, rec<QrPaymentUiListener>())
        take("onQrUiPresented")
        val screen = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderStateActivity::class.java.name, screen.component?.className)
        assertEquals("qr", screen.getStringExtra("flowType"))
        return screen.getStringExtra("session_id")!!
    }

    private fun screen(session: String): QrUiCallbacks = QrUiSessionRegistry.get(session)!!

    @Test
    fun qrPaymentWithItsScreenPollsUntilItsEndState() {
        // A blank or malformed intent id and a non-numeric amount are refused.
        terminal.generateQrCode("abc", "1.00", null, null, rec())
        assertTrue(take("onGenerateQrCodeFailure").toString().contains("Invalid UUID format: abc"))
        terminal.generateQrCode(newId(), "1,2", null, null, rec())
        assertTrue(take("onGenerateQrCodeFailure").toString().contains("Amount must be a numeric string."))
        // A negative amount is refused by the backend, with its reason.
        terminal.generateQrCode(newId(), "-3.00", null, null, rec())
        assertTrue(take("onGenerateQrCodeFailure").toString().contains("amount must be greater than zero"))

        // Paid: the screen asks for the status, polling stops at the approved state.
        val paid = newId()
        val session = qrWithUi(paid, "12.50")
        backend.markQrPaid(paid)
        screen(session).onCheckPaymentRequested(session, paid)
        assertEquals(paid, (await("onQrPaymentApproved") as io.weldaria.terminalsdk.data.dto.IntentDetails).intentId)
        assertEquals(QrStatusResponse.Status.COMPLETED, (take("onQrPaymentStatusCompleted") as QrStatusResponse).status)
        assertEquals(1, backend.requests.count { it == "POST terminals/v2/qr-status" })

        // Declined by the payer's bank.
        val declined = newId()
        val session2 = qrWithUi(declined, "3.00")
        backend.markQrDeclined(declined)
        screen(session2).onCheckPaymentRequested(session2, declined)
        await("onQrPaymentDeclined")
        take("onQrPaymentStatusFailed")

        // The screen's countdown ran out, then the screen closed.
        val late = newId()
        val session3 = qrWithUi(late, "4.00")
        screen(session3).onCancelRequested(session3, late, QrUiCallbacks.CancelReason.COUNTDOWN_TIMEOUT)
        assertEquals("EXPIRED", (take("onQrPaymentStatusExpired") as QrStatusResponse).statusRaw)
        CallbackRegistry.get(session3)!!.second(0, null)
        take("onUiClosed")
    }

    @Test
    fun qrStatusRefundAndVoid() {
        val paid = newId()
        terminal.generateQrCode(paid, "20.00", null, null, rec())
        take("onGenerateQrCodeSuccess")
        backend.markQrPaid(paid)
        terminal.qrStatus(paid, rec())
        assertEquals(QrStatusResponse.Status.COMPLETED, (take("onQrStatusSuccess") as QrStatusResponse).status)

        terminal.qrRefund(paid, newId(), "5.00", rec())
        assertEquals(QrStatusResponse.Status.COMPLETED, (take("onQrRefundSuccess") as QrStatusResponse).status)
        // A refund of a QR intent the backend doesn't know is refused.
        terminal.qrRefund(newId(), newId(), rec())
        take("onQrRefundFailure")

        // Voiding a QR that is still pending cancels it; a paid one is voided.
        val pending = newId()
        terminal.generateQrCode(pending, "6.00", null, null, rec())
        take("onGenerateQrCodeSuccess")
        terminal.qrVoid(newId(), pending, listener = rec())
        take("onQrVoidSuccess")
        assertEquals("canceled", backend.intentStatus(pending))
        terminal.qrVoid(newId(), paid, listener = rec())
        take("onQrVoidSuccess")
    }
}
