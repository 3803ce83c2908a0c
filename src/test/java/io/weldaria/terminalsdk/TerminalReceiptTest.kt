/*
 * Tests the receipt features of a connected Terminal set up by TerminalTestBase. One test renders
 * a purchase's receipt to a bitmap through a started TransactionReceiptActivity. Another starts an
 * NFC receipt share, replaces it, stops it and refuses a bad URL. A third builds the NDEF file for
 * a long URL. Callbacks are read through take(), which clears the record after each one, so the
 * order of take calls must match the order the callbacks arrive in.
 */
package io.weldaria.terminalsdk

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.nfc.NfcAdapter
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.nfc.ReceiptNfcPayload
import io.weldaria.terminalsdk.nfc.ReceiptNfcShareFailure
import io.weldaria.terminalsdk.nfc.ReceiptNfcShareListener
import io.weldaria.terminalsdk.nfc.ReceiptNfcShareManager
import io.weldaria.terminalsdk.nfc.ShareUrlServiceListener
import io.weldaria.terminalsdk.utils.BitmapListener
import io.weldaria.terminalsdk.utils.TransactionReceiptActivity
import io.weldaria.terminalsdk.utils.toImage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Receipts of a Terminal's transactions: the receipt image and the receipt share by NFC. */
@RunWith(RobolectricTestRunner::class)
class TerminalReceiptTest : TerminalTestBase() {

    @Test
    fun receiptImageIsRenderedFromTheTransactionsReceiptData() {
        // runBlocking waits for the suspend send to finish. The recorded listener then holds
        // onSendTransactionCompleted, whose first argument is the PurchaseResponse.
        runBlocking {
            terminal.sendTransactionAndHandlePin(
                null, card(1500), prefs.getLocationOrDefault(), newId(), null, null, null,
                rec<SendTransactionListener>(), null, false, null, false, 0,
            )
        }
        val receipt = (take("onSendTransactionCompleted") as PurchaseResponse).lastReceipt!!.getMadaReceipt()
        assertEquals(tid, receipt.terminalId)
        var image: Bitmap? = null
        // The bitmap is not returned here. The listener sets image only after the receipt activity
        // has run, so image stays null until the steps below.
        receipt.toImage(activity, 384, 1, BitmapListener { image = it })
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TransactionReceiptActivity::class.java.name, started.component?.className)
        // Robolectric only records the started intent, so the test launches the activity itself
        // from that intent and setup() drives it through its lifecycle.
        Robolectric.buildActivity(TransactionReceiptActivity::class.java, started).setup()
        // Lets the posted BitmapListener callback run before the width is read.
        settle()
        assertEquals(384, image!!.width)
    }

    @Test
    fun receiptShareByNfcStartsOnceAtATimeAndStops() {
        // The share is exercised on a device that reports host card emulation and an enabled NFC
        // adapter.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true)
        val url = "https://receipts.example.com/r/1"

        // A second start replaces the first session; stop ends the one running.
        assertTrue(terminal.shareReceiptViaNfc(url, 0, rec<ReceiptNfcShareListener>()))
        take("onStarted")
        assertTrue(terminal.startShareUrlService(url, 0, rec<ShareUrlServiceListener>()))
        take("onStarted")
        // The session that is current after the second start has id 2, not the first session's id.
        assertEquals(2L, ReceiptNfcShareManager.currentSession()!!.id)
        terminal.stopReceiptViaNfcShare()
        take("onStopped")
        assertEquals(null, ReceiptNfcShareManager.currentSession())

        // An invalid URL is refused.
        assertTrue(!terminal.shareReceiptViaNfc("ftp://x", 0, rec<ReceiptNfcShareListener>()))
        // A refused URL gives both a false return and an onFailure call carrying InvalidUrl.
        assertTrue(take("onFailure") is ReceiptNfcShareFailure.InvalidUrl)
    }

    @Test
    fun aReceiptUrlTooLongForAShortRecordGetsALongNdefRecordHeader() {
        val url = "https://www.receipts.example.com/" + "r".repeat(300)
        val payloadSize = url.length - "https://www.".length + 1
        val file = ReceiptNfcPayload.buildNdefFile(url)
        assertEquals(listOf(0xC1, 0x01, 0, 0, payloadSize ushr 8, payloadSize and 0xFF, 0x55, 0x02),
            file.drop(2).take(8).map { it.toInt() and 0xFF })
        // 2 length bytes + a 7-byte long header + 322 payload bytes = 331.
        assertEquals(2 + 7 + payloadSize, file.size)
    }
}
