/*
 * Opens the reader screen for a QR payment. A fresh random session id is tied to the caller's
 * callbacks and passed, with the payment and layout settings, as intent extras to
 * ReaderStateActivity, then returned to the caller. When the second handler given to
 * CallbackRegistry runs, it reports the close to the caller and drops the session from
 * QrUiSessionRegistry and QrUiStateManager.
 */
package io.weldaria.softpos.reader_ui

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import io.weldaria.softpos.R
import io.weldaria.softpos.reader_ui.utils.CallbackRegistry
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.SupportSecondDisplay
import java.util.UUID

object QrPaymentUIDelegate {
    fun showQrPayment(
        activity: Activity,
        qrContent: String,
        transactionId: String,
        amount: String,
        kernelCurrencyCode: Int,
        environment: String,
        countryCode: String? = null,
        transactionType: String? = null,
        enableUiDismiss: Boolean = true,
        uiDockPosition: UiDockPosition = UiDockPosition.BOTTOM_CENTER,
        uiPresentationMode: UiPresentationMode = UiPresentationMode.SHEET,
        supportSecondDisplay: SupportSecondDisplay = SupportSecondDisplay.DEFAULT,
        pinPosition: PinPosition = PinPosition.PRIMARY,
        secondDisplayDockPosition: UiDockPosition? = null,
        callbacks: QrUiCallbacks,
    ): String {
        // A new random UUID on each call, so two overlapping payments for the same transactionId
        // still get separate sessions.
        val sessionId = UUID.randomUUID().toString()
        QrUiSessionRegistry.register(sessionId, callbacks)
        CallbackRegistry.register(
            sessionId,
            { _: Activity -> },
            { _: Int, _: Bundle? ->
                callbacks.onUiClosed(sessionId, transactionId)
                // Callbacks are dropped only after onUiClosed has been delivered; closeSession
                // then resets the shared state only if this id is still the active one.
                QrUiSessionRegistry.clear(sessionId)
                QrUiStateManager.closeSession(sessionId)
            },
        )

        val intent = Intent(activity, ReaderStateActivity::class.java).apply {
            putExtra("flowType", "qr")
            putExtra("callbackKey", sessionId)
            putExtra("session_id", sessionId)
            putExtra("enableUiDismiss", enableUiDismiss)
            // Enums travel as their constant names, so renaming a constant changes the string the
            // activity receives.
            putExtra("ui_dock_position", uiDockPosition.name)
            putExtra("ui_presentation_mode", uiPresentationMode.name)
            putExtra("supportSecondDisplay", supportSecondDisplay.name)
            putExtra("pinPosition", pinPosition.name)
            // Added only when set, so otherwise the extra is absent rather than null.
            secondDisplayDockPosition?.let { putExtra("secondDisplayDockPosition", it.name) }
            putExtra("qrContent", qrContent)
            putExtra("qrTransactionId", transactionId)
            putExtra("qrAmount", amount)
            // Put even when null, unlike secondDisplayDockPosition.
            putExtra("qrCountry", countryCode)
            putExtra("qrTransactionType", transactionType)
            putExtra("kernelCurrencyCode", kernelCurrencyCode)
            putExtra("environment", environment)
        }
        // Slide animation is used only when not presented full screen
        val options = if (uiPresentationMode == UiPresentationMode.FULL_SCREEN) {
            null
        } else {
            ActivityOptions.makeCustomAnimation(
                activity.applicationContext,
                R.anim.reader_core_slide_up_enter,
                R.anim.reader_core_slide_down_exit,
            )
        }
        // When options is null, the system's default transition is used.
        activity.startActivity(intent, options?.toBundle())

        return sessionId
    }
}
