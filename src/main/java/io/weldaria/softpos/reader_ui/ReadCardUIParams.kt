/*
 * Bundles the settings, Android Activity and callbacks for one card-reading UI request into a
 * single value that only this module can construct and read.
 */
package io.weldaria.softpos.reader_ui

import android.app.Activity
import io.weldaria.softpos.library.PaymentCardScheme
import io.weldaria.softpos.library.PaymentText
import io.weldaria.softpos.library.ReaderJobCallBack
import io.weldaria.softpos.library.TransactionType
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.SupportSecondDisplay

/**
 * As a data class, its equals, hashCode and toString cover every constructor property, including
 * the Activity and callback references. paymentText is the only var, so it alone can be reassigned
 * on an existing instance. Nine properties accept null, so code reading them must handle the null
 * case.
 */
data class ReadCardUIParams internal constructor(
    internal val profileId: String,
    internal val type: TransactionType,
    internal val amount: Long,
    internal val otherAmount: Long,
    /**
     * ISO 4217 numeric code (e.g. `840`).
     */
    internal val currencyNumericCode: Int?,
    /**
     * ISO 4217 minor-unit count (USD = 2).
     */
    internal val currencyDefaultFractionDigits: Int,
    internal val scheme: PaymentCardScheme?,
    internal val activity: Activity,
    internal val pinPosition: Int,
    internal var paymentText: PaymentText?,
    internal val readerJobCallBack: ReaderJobCallBack,
    internal val readerUIDisplayListener: ReaderUIDisplayListener?,
    internal val enableUiDismiss: Boolean?,
    internal val uiDockPosition: UiDockPosition?,
    internal val uiPresentationMode: UiPresentationMode?,
    internal val supportSecondDisplay: SupportSecondDisplay,
    internal val pinDisplayPosition: PinPosition,
    internal val secondDisplayDockPosition: UiDockPosition?,
    internal val vasMerchant: VasMerchantConfig?,
)
