/*
 * Opens the QR payment screen through QrPaymentUIDelegate, decodes the QR image it shows and
 * checks the amount and the callbacks. The delegate only starts an activity, so the test takes the
 * started intent from the host and builds ReaderStateActivity from it, while a recording
 * QrUiCallbacks lists the events in order.
 */
package io.weldaria.softpos.reader_ui

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.weldaria.softpos.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrFlowTest {

    /**
     * Stores each event as a short string in order; receipt requests are not recorded.
     */
    private class Recorder : QrUiCallbacks {
        val events = mutableListOf<String>()
        override fun onCancelRequested(sessionId: String, transactionId: String, reason: QrUiCallbacks.CancelReason) {
            events += "cancel:$transactionId:$reason"
        }
        override fun onCheckPaymentRequested(sessionId: String, transactionId: String) {
            events += "check:$transactionId"
        }
        override fun onReceiptRequested(sessionId: String, transactionId: String) {}
        override fun onUiClosed(sessionId: String, transactionId: String) {
            events += "closed:$transactionId"
        }
    }

    @Test
    fun showsTheQrOfTheGivenContentAndCancels() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val callbacks = Recorder()
        QrPaymentUIDelegate.showQrPayment(
            activity = host,
            qrContent = "weldaria://pay/intent-42",
            transactionId = "intent-42",
            amount = "1250",
            kernelCurrencyCode = 682,
            environment = "sandbox",
            countryCode = "SA",
            transactionType = "PURCHASE",
            callbacks = callbacks,
        )
        // Robolectric records rather than starts activities, so the intent is taken from the
        // host's shadow.
        val intent = shadowOf(host).nextStartedActivity
        val reader = Robolectric.buildActivity(ReaderStateActivity::class.java, intent).setup().get()

        val qrImage = reader.findViewById<ImageView>(R.id.qrImage)
        // Waits up to about 2 s for a bitmap to appear.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            // The screen first clears the image (a drawable without a bitmap), then shows the rendered QR.
            if ((qrImage.drawable as? BitmapDrawable)?.bitmap != null) break
            Thread.sleep(20)
        }
        val bitmap = (qrImage.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // QRCodeReader throws if no code is found, so a blank or unreadable image fails here.
        val decoded = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        )
        assertEquals("weldaria://pay/intent-42", decoded.text)
        // The amount string 1250 is shown as 12.50.
        assertEquals("12.50", reader.findViewById<TextView>(R.id.amount_text).text.toString())
        // A payment check is requested as soon as the screen opens, before any tap.
        assertEquals(listOf("check:intent-42"), callbacks.events)

        // The primary button cancels: the cancel request with USER_CANCEL comes before the close,
        // and no further check is made.
        reader.findViewById<TextView>(R.id.primaryButton).performClick()
        assertEquals(
            listOf("check:intent-42", "cancel:intent-42:USER_CANCEL", "closed:intent-42"),
            callbacks.events
        )
    }
}
