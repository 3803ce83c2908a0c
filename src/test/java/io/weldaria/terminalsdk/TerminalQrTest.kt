/*
 * Tests Terminal's QR payment jobs against BackendStub: input validation, the QR screen with its
 * status polling, and status, refund and void. The qrWithUi helper starts a QR job with its
 * screen, reads the generated code from onQrUiPresented and returns the ReaderStateActivity intent
 * it started. Screen events are then driven through the QrUiCallbacks registered under the
 * intent's session_id, or through the main looper, while BackendStub.markQrPaid or markQrDeclined
 * sets the intent's outcome. Each step reads the next recorded listener callback with take or
 * await.
 */
package io.weldaria.terminalsdk

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.google.android.material.button.MaterialButton
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.weldaria.softpos.R
import io.weldaria.softpos.reader_ui.QrUiCallbacks
import io.weldaria.softpos.reader_ui.QrUiSessionRegistry
import io.weldaria.softpos.reader_ui.ReaderStateActivity
import io.weldaria.softpos.reader_ui.utils.CallbackRegistry
import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.data.usecases.PollQrStatusUseCase
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Terminal's QR payment jobs against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TerminalQrTest : TerminalTestBase() {

    /** Starts a QR payment with its screen; returns the screen's intent and the generated code. */
    private fun qrWithUi(id: String, amount: String): Pair<Intent, GeneratedQRCode> {
        terminal.generateQrCodeWithUi(id, amount, null, null, true, rec<QrPaymentUiListener>())
        // The generated code reaches the listener before the screen's launch intent is read.
        val qrCode = take("onQrUiPresented") as GeneratedQRCode
        val screen = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderStateActivity::class.java.name, screen.component?.className)
        // The screen is opened in its QR mode.
        assertEquals("qr", screen.getStringExtra("flowType"))
        return screen to qrCode
    }

    /**
     * The QrUiCallbacks registered for a screen session; the !! fails the test if no screen
     * registered under that id.
     */
    private fun screen(session: String): QrUiCallbacks = QrUiSessionRegistry.get(session)!!

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrPaymentWithItsScreenPollsUntilItsEndState() {
        // A blank or malformed intent id and a non-numeric amount are refused.
        terminal.generateQrCode("abc", "1.00", null, null, rec())
        assertTrue(take("onGenerateQrCodeFailure").toString().contains("Invalid UUID format: abc"))
        // A comma decimal is refused as non-numeric.
        terminal.generateQrCode(newId(), "1,2", null, null, rec())
        assertTrue(take("onGenerateQrCodeFailure").toString().contains("Amount must be a numeric string."))
        // A negative amount is refused by the backend, with its reason.
        terminal.generateQrCode(newId(), "-3.00", null, null, rec())
        assertTrue(take("onGenerateQrCodeFailure").toString().contains("amount must be greater than zero"))

        // Paid: the rendered screen asks for the status and shows the QR while the intent is
        // pending; the next poll after the payer paid stops at the approved state.
        val paid = newId()
        val (intent, qrCode) = qrWithUi(paid, "12.50")
        // Creates, starts and resumes the screen, so it asks for the status once and renders the
        // QR.
        val reader = Robolectric.buildActivity(ReaderStateActivity::class.java, intent).setup().get()
        assertEquals(QrStatusResponse.Status.ENQUIRING, (take("onQrPaymentStatusUpdated") as QrStatusResponse).status)
        val end = System.currentTimeMillis() + 10_000
        // Settles for up to 10 seconds until the QR image has a bitmap.
        while ((reader.findViewById<ImageView>(R.id.qrImage)?.drawable as? BitmapDrawable)?.bitmap == null && System.currentTimeMillis() < end) settle()
        val bitmap = (reader.findViewById<ImageView>(R.id.qrImage).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Decodes the rendered QR, which must carry the exact code text the backend generated.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals(qrCode.qrCode, decoded.text)
        val cancel = reader.findViewById<MaterialButton>(R.id.primaryButton)
        // The cancel button text must contrast with its background at a ratio of at least 4.5 to
        // 1.
        assertTrue(ColorUtils.calculateContrast(cancel.currentTextColor, cancel.backgroundTintList!!.defaultColor) >= 4.5)
        // Labels read on the white screen and on the grey transaction-type card.
        val label = reader.findViewById<TextView>(R.id.transaction_type_text).currentTextColor
        for (behind in listOf(R.color.reader_core_white, R.color.reader_core_progress_gray))
            assertTrue(ColorUtils.calculateContrast(label, reader.getColor(behind)) >= 4.5)
        backend.markQrPaid(paid)
        // Advances the main looper by one long-poll interval, so the next poll sees the payment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PollQrStatusUseCase.LONG_POLL_INTERVAL_MS))
        assertEquals(paid, (await("onQrPaymentApproved") as io.weldaria.terminalsdk.data.dto.IntentDetails).intentId)
        assertEquals(QrStatusResponse.Status.COMPLETED, (take("onQrPaymentStatusCompleted") as QrStatusResponse).status)
        assertEquals("Payment approved", reader.findViewById<TextView>(R.id.status_text).text.toString())
        // Two status requests: the first when the screen opened and the poll after payment.
        assertEquals(2, backend.requests.count { it == "POST terminals/v2/qr-status" })

        // Declined by the payer's bank.
        val declined = newId()
        val session2 = qrWithUi(declined, "3.00").first.getStringExtra("session_id")!!
        backend.markQrDeclined(declined)
        // The check is requested through the screen callbacks instead of waiting for a poll.
        screen(session2).onCheckPaymentRequested(session2, declined)
        await("onQrPaymentDeclined")
        take("onQrPaymentStatusFailed")

        // The screen's countdown ran out, then the screen closed.
        val late = newId()
        val session3 = qrWithUi(late, "4.00").first.getStringExtra("session_id")!!
        // The countdown timeout reports the intent as EXPIRED.
        screen(session3).onCancelRequested(session3, late, QrUiCallbacks.CancelReason.COUNTDOWN_TIMEOUT)
        assertEquals("EXPIRED", (take("onQrPaymentStatusExpired") as QrStatusResponse).statusRaw)
        // Passes the screen's result to its registered close callback, which reports onUiClosed.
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

        // A partial refund: 5.00 of the 20.00 paid.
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
        // Voiding the pending QR left its intent canceled in the backend.
        assertEquals("canceled", backend.intentStatus(pending))
        terminal.qrVoid(newId(), paid, listener = rec())
        take("onQrVoidSuccess")
    }
}
