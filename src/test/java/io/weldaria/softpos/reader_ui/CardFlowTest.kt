/*
 * Drives ReaderStateActivity through the card payment screens under Robolectric by pushing states
 * into the global UIStateManager and waiting for the views to follow. open prepares a session and
 * callbacks, then launches the activity with the extras it reads; settle idles the main looper and
 * polls until a check holds. The tests cover the amount and network icons, the reading, PIN,
 * success and error phases, the installment sheet with its colour contrast, and mirroring onto a
 * second display.
 */
package io.weldaria.softpos.reader_ui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.weldaria.softpos.R
import io.weldaria.softpos.library.ReaderJobState
import io.weldaria.softpos.reader_ui.utils.CallbackRegistry
import io.weldaria.softpos.utils.WeldaRiaError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import androidx.navigation.fragment.NavHostFragment
import io.weldaria.softpos.reader_ui.presentation.ReaderSecondDisplayDialogFragment

@RunWith(RobolectricTestRunner::class)
class CardFlowTest {

    /**
     * Tries up to 150 times with 20 ms pauses, about 3 s, then asserts once more so a timeout
     * fails with a message.
     */
    private fun settle(check: () -> Boolean) {
        for (i in 0 until 150) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        assertTrue("screen did not reach the expected state", check())
    }

    /** The session and the extras as ReaderUIDelegate.readCard / showStateModal set them up. */
    private fun open(key: String, secondDisplay: String = "DISABLE"): Activity {
        UIStateManager.startSession(key)
        CallbackRegistry.register(key, { _ -> }, { _, _ -> UIStateManager.closeSession(key) })
        val intent = Intent(Robolectric.buildActivity(Activity::class.java).get(), ReaderStateActivity::class.java).apply {
            // Amount in minor units: 2500 with 2 fraction digits is shown as 25.00.
            putExtra("amount", 2500L)
            putExtra("defaultFractionDigits", 2)
            putExtra("currencyCode", "SAR")
            putExtra("paymentType", "Purchase")
            putExtra("environment", "sandbox")
            putExtra("paymentTextAr", "مرر البطاقة")
            putExtra("paymentTextEn", "Tap card")
            // The cast to a nullable type makes Kotlin choose the Serializable overload of
            // putExtra, so the value is stored boxed rather than as a primitive extra.
            putExtra("enableUiDismiss", true as Boolean?)
            putExtra("kernelCurrencyCode", 682 as Int?)
            // With these scheme codes the mada image shows and the amex image stays hidden, as the
            // first test checks.
            putExtra("schemeCodes", arrayOf("P1", "VC"))
            putExtra("callbackKey", key)
            putExtra("session_id", key)
            putExtra("ui_dock_position", UiDockPosition.BOTTOM_CENTER.name)
            putExtra("ui_presentation_mode", UiPresentationMode.SHEET.name)
            putExtra("supportSecondDisplay", secondDisplay)
            putExtra("pinPosition", "PRIMARY")
            putExtra("terminalSdkVersion", "1.0.0")
        }
        return Robolectric.buildActivity(ReaderStateActivity::class.java, intent).setup().get()
    }

    @Test
    fun cardFlowMovesThroughReadingPinSuccessAndError() {
        val reader = open("card-1")
        settle { reader.findViewById<TextView>(R.id.amount_text).text.isNotEmpty() }
        assertEquals("25.00", reader.findViewById<TextView>(R.id.amount_text).text.toString())
        assertEquals("Tap card", reader.findViewById<TextView>(R.id.tap_message_text_en).text.toString())
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.mada_network_img).visibility)
        assertEquals(View.GONE, reader.findViewById<View>(R.id.amex_network_img).visibility)

        // The update names no session; the open screen follows it through UIStateManager.
        UIStateManager.updateReaderState(ReaderJobState.Reader.Reading)
        settle { UIStateManager.uiState.value.phase == ReaderUiPhase.Reading }

        UIStateManager.updateReaderState(ReaderJobState.Pin.Entering)
        settle { reader.findViewById<TextView>(R.id.counter_text) != null }

        // Setting transactionState directly, not through a reader state, is enough to reach the
        // Success phase.
        UIStateManager.transactionState.value = UIStateManager.TransactionState.Success
        settle { reader.findViewById<ImageView>(R.id.status_anim_img) != null }
        assertTrue(reader.findViewById<ImageView>(R.id.status_anim_img).drawable is AnimatedVectorDrawable)
        assertEquals(ReaderUiPhase.Success, UIStateManager.uiState.value.phase)

        // A new session on a fresh screen, where the error's message replaces the tap prompt.
        val failed = open("card-2")
        UIStateManager.updateReaderState(ReaderJobState.Reader.Error(WeldaRiaError.NetworkError("Card declined")))
        settle { failed.findViewById<ImageView>(R.id.status_anim_img) != null }
        assertEquals("Card declined", failed.findViewById<TextView>(R.id.tap_message_text_en).text.toString())
    }

    @Test
    fun installmentSheetReturnsTheChosenPlan() {
        val reader = open("card-3") as FragmentActivity
        val chosen = CompletableDeferred<UIStateManager.InstallmentSelectionEvent>()
        // Unconfined runs the collector at once on this thread up to its first suspension, so it
        // is subscribed before any selection is emitted.
        CoroutineScope(Dispatchers.Unconfined).launch { chosen.complete(UIStateManager.installmentSelection.first()) }

        // Two plans, with the deadline a minute ahead so the sheet does not expire during the
        // test.
        UIStateManager.transactionState.value = UIStateManager.TransactionState.RoutingAwaitingInstallmentSelection(
            options = listOf(InstallmentOption(3, 0.0, "3 months", 25.0), InstallmentOption(6, 1.5, "6 months", 25.38)),
            deadlineEpochMs = System.currentTimeMillis() + 60_000,
        )
        val host = reader.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        var sheet: InstallmentSelectionDialogFragment? = null
        settle {
            sheet = host.childFragmentManager.findFragmentByTag("installment_selection_dialog") as? InstallmentSelectionDialogFragment
            // Waiting for position 1 to be bound makes sure the second row exists before it is
            // clicked.
            sheet?.view?.findViewById<RecyclerView>(R.id.installments_recycler)?.findViewHolderForAdapterPosition(1) != null
        }
        val view = sheet!!.requireView()
        val confirm = view.findViewById<View>(R.id.confirm_button)
        confirm.performClick()
        // With no plan chosen, confirm is disabled and its click emits nothing.
        assertTrue(!chosen.isCompleted && !confirm.isEnabled)

        val row = view.findViewById<RecyclerView>(R.id.installments_recycler).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("6x", row.findViewById<TextView>(R.id.installment_count_text).text.toString())
        // 4.5:1 is the WCAG contrast minimum for normal text, here the count against white.
        assertTrue(ColorUtils.calculateContrast(row.findViewById<TextView>(R.id.installment_count_text).currentTextColor, reader.getColor(R.color.reader_core_white)) >= 4.5)
        row.performClick()
        // Selecting the row enables confirm; its text must reach 3:1 against the button's tint.
        assertTrue(ColorUtils.calculateContrast((confirm as TextView).currentTextColor, confirm.backgroundTintList!!.defaultColor) >= 3.0)
        confirm.performClick()
        // getCompleted throws if the deferred is not yet complete, so the Selected(6) event must
        // have reached the collector during the click.
        assertEquals(UIStateManager.InstallmentSelectionEvent.Selected(6), chosen.getCompleted())
    }

    @Test
    fun secondDisplayDialogFollowsTheCardFlow() {
        // The qualifier string gives the added display its size; the returned id is checked
        // against the dialog's display.
        val secondId = ShadowDisplayManager.addDisplay("w480dp-h320dp")
        val reader = open("card-4", secondDisplay = "ENABLE") as FragmentActivity
        var presentation: ReaderSecondDisplayDialogFragment? = null
        // Follows the dialog's NavHostFragment to the view of its current destination; null until
        // each link exists.
        val shown = {
            val navHost = presentation?.childFragmentManager?.findFragmentById(R.id.second_display_nav_host) as? NavHostFragment
            navHost?.childFragmentManager?.primaryNavigationFragment?.view
        }
        settle {
            presentation = reader.supportFragmentManager.findFragmentByTag("reader_second_display") as? ReaderSecondDisplayDialogFragment
            shown()?.findViewById<TextView>(R.id.amount_text)?.text?.isNotEmpty() == true
        }
        // The dialog's window is placed on the added display, not the default one.
        assertEquals(secondId, presentation!!.requireDialog().window!!.decorView.display.displayId)
        assertEquals("25.00", shown()!!.findViewById<TextView>(R.id.amount_text).text.toString())

        UIStateManager.transactionState.value = UIStateManager.TransactionState.Success
        settle { shown()?.findViewById<ImageView>(R.id.status_anim_img) != null }
    }
}
