/*
 * Renders a receipt parsed from literal JSON into a bitmap through TransactionReceiptActivity.
 * toImage starts that activity from a host, and the started intent is then handed to Robolectric
 * to create it. The callback is expected to fire exactly once, with a bitmap as wide as requested,
 * and the activity then finishes itself. A later start with the same intent must not render or
 * call back again.
 */
package io.weldaria.terminalsdk.utils

import android.app.Activity
import android.graphics.Bitmap
import io.weldaria.terminalsdk.data.dto.TransactionResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransactionReceiptActivityTest {

    /**
     * Bilingual text object whose Arabic side is the English text with an Arabic letter in front,
     * so the two sides never match.
     */
    private fun lang(en: String) = """{"arabic":"ع $en","english":"$en"}"""

    private val madaJson = """{"start_date":"16/12/2026","start_time":"09:15:00","end_date":"16/12/2026",
        "end_time":"09:15:09","card_scheme_sponsor":"SPONSOR","merchant":{"id":"M-1","name":${lang("Shop")},
        "address":${lang("Riyadh")},"category_code":"5411"},"terminal_id":"T-1","system_trace_audit_number":"000123",
        "pos_software_version":"1.0.0","retrieval_reference_number":"634912000123","card_scheme":{"name":${lang("mada")},
        "id":"P1"},"transaction_type":{"name":${lang("Purchase")},"id":"00"},"pan":"4890 **** **** 1234",
        "card_expiration":"12/28","status_message":${lang("Approved")},"verification_method":${lang("No verification")},
        "approval_code":{"value":"123456","label":${lang("Approval code")}},"amount_authorized":{"label":${lang("Amount")},
        "value":"25.00"},"thanks_message":${lang("Thank you")},"save_receipt_message":${lang("Keep this receipt")},
        "receipt_line_one":{"arabic":null,"english":null},"receipt_line_two":{"arabic":null,"english":null},
        "entry_mode":"07","action_code":"000","application_identifier":"A0000002281010","terminal_verification_result":"0000000000",
        "transaction_state_information":"E800","cardholder_verification_result":"1F0302","cryptogram_information_data":"40",
        "application_cryptogram":"AABBCCDDEEFF0011","kernel_id":"02"}"""

    @Test
    fun rendersTheReceiptToABitmapForItsListener() {
        // getMadaReceipt parses the data string into the receipt model that toImage draws.
        val receipt = TransactionResponse.Event.Receipt(standard = "mada", id = "r-1", data = madaJson).getMadaReceipt()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<Bitmap?>()

        // receiptWidth sets the bitmap width exactly, 256 in and 256 out. The listener adds
        // whatever it receives, including null, to results.
        receipt.toImage(host, receiptWidth = 256, fontSize = 1) { results += it }
        val intent = shadowOf(host).nextStartedActivity
        val controller = Robolectric.buildActivity(TransactionReceiptActivity::class.java, intent).setup()

        assertEquals(1, results.size)
        val bitmap = results[0]!!
        assertEquals(256, bitmap.width)
        // The height depends on what is drawn, so only a lower bound is checked.
        assertTrue(bitmap.height > 100)
        assertTrue(controller.get().isFinishing)

        // The request is used up: a second start with the same id renders nothing, and the
        // listener is not called again.
        controller.destroy()
        // Reuses the same intent after the first activity is destroyed. results is expected to
        // stay at one entry.
        Robolectric.buildActivity(TransactionReceiptActivity::class.java, intent).setup().destroy()
        assertEquals(1, results.size)
    }
}
