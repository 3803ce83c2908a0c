/*
 * Opens the reader UI's QR payment screen using the generated code and the terminal's display and
 * network settings. UI events from that screen return to the terminal through QrUiCallbacksImpl,
 * which also receives the QR listener. As a no-argument callable, it can be passed to code that
 * runs actions later, such as on the main thread.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.TransactionType
import io.weldaria.softpos.reader_ui.QrPaymentUIDelegate
import io.weldaria.softpos.reader_ui.UiDockPosition
import io.weldaria.softpos.reader_ui.UiPresentationMode
import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener

internal class QrPaymentShowAction(
    private val terminal: Terminal,
    private val generatedQrCode: GeneratedQRCode,
    private val intentId: String,
    private val currencyNumericCode: Int,
    private val enableUiDismiss: Boolean,
    private val qrPaymentUiListener: QrPaymentUiListener?,
) : () -> Unit {
    override fun invoke() {
        // The generated code's own intent id takes priority over the constructor's. An unset dock
        // position falls back to bottom-center and an unset presentation mode to sheet. The
        // transaction type is always PURCHASE.
        QrPaymentUIDelegate.showQrPayment(
            activity = terminal.activity,
            qrContent = generatedQrCode.qrCode,
            transactionId = generatedQrCode.intentId ?: intentId,
            amount = generatedQrCode.amount,
            kernelCurrencyCode = currencyNumericCode,
            environment = terminal.networkParams.environment.toString(),
            countryCode = terminal.networkParams.country.name,
            transactionType = TransactionType.PURCHASE.name,
            enableUiDismiss = enableUiDismiss,
            uiDockPosition = terminal.uiDockPosition ?: UiDockPosition.BOTTOM_CENTER,
            uiPresentationMode = terminal.uiPresentationMode ?: UiPresentationMode.SHEET,
            supportSecondDisplay = terminal.supportSecondDisplay,
            pinPosition = terminal.pinPosition,
            secondDisplayDockPosition = terminal.secondDisplayDockPosition,
            callbacks = QrUiCallbacksImpl(terminal, qrPaymentUiListener),
        )
    }
}
