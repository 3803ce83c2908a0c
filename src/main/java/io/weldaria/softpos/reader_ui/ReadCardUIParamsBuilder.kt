/*
 * Collects the settings for one card read through chained setters and turns them into a
 * ReadCardUIParams in build. Each setter stores its value and returns the same builder. Nothing is
 * checked until build runs. At that point, a missing profileId, transaction type, amount,
 * currencyDefaultFractionDigits, activity or reader job callback throws IllegalStateException,
 * while the other fields pass through as null or as their preset defaults. The stored values stay
 * in place after build, so the same builder can produce further params objects.
 */
package io.weldaria.softpos.reader_ui

import android.app.Activity
import android.view.Gravity
import io.weldaria.softpos.library.PaymentCardScheme
import io.weldaria.softpos.library.PaymentText
import io.weldaria.softpos.library.ReaderJobCallBack
import io.weldaria.softpos.library.TransactionType
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.SupportSecondDisplay

class ReadCardUIParamsBuilder {

    private var _profileId: String? = null
    private var _type: TransactionType? = null
    private var _amount: Long? = null
    /**
     * When left unset, build turns this into 0 instead of failing or passing null.
     */
    private var _otherAmount: Long? = null
    /**
     * Optional: stays null in the built params if never set.
     */
    private var _currencyNumericCode: Int? = null
    private var _currencyDefaultFractionDigits: Int? = null
    private var _scheme: PaymentCardScheme? = null
    private var _activity: Activity? = null
    /**
     * Gravity-based position set by the Int overload of pinPosition; it is separate from
     * _pinDisplayPosition, which the PinPosition overload sets.
     */
    private var _pinPosition: Int = Gravity.BOTTOM
    private var _paymentText: PaymentText? = null
    private var _readerJobCallBack: ReaderJobCallBack? = null
    private var _readerUIDisplayListener: ReaderUIDisplayListener? = null
    /**
     * Stays null when unset rather than taking a true or false default.
     */
    private var _enableUiDismiss: Boolean? = null
    private var _uiDockPosition: UiDockPosition? = null
    private var _uiPresentationMode: UiPresentationMode? = null
    private var _supportSecondDisplay: SupportSecondDisplay = SupportSecondDisplay.DEFAULT
    private var _pinDisplayPosition: PinPosition = PinPosition.PRIMARY
    private var _secondDisplayDockPosition: UiDockPosition? = null
    private var _vasMerchant: VasMerchantConfig? = null

    fun profileId(profileId: String) = apply {
        _profileId = profileId
    }

    fun transactionType(type: TransactionType) = apply {
        _type = type
    }

    fun amount(amount: Long) = apply {
        _amount = amount
    }

    fun otherAmount(otherAmount: Long) = apply {
        _otherAmount = otherAmount
    }

    fun currencyNumericCode(currencyNumericCode: Int) = apply {
        _currencyNumericCode = currencyNumericCode
    }

    fun currencyDefaultFractionDigits(currencyDefaultFractionDigits: Int) = apply {
        _currencyDefaultFractionDigits = currencyDefaultFractionDigits
    }

    /**
     * Accepts null, so a caller can clear a scheme chosen earlier in the chain.
     */
    fun scheme(scheme: PaymentCardScheme?) = apply {
        _scheme = scheme
    }

    fun activity(activity: Activity) = apply {
        _activity = activity
    }

    /**
     * Only the Int overload reaches _pinPosition; calling pinPosition with a PinPosition value
     * changes a different field.
     */
    fun pinPosition(pinPosition: Int) = apply {
        _pinPosition = pinPosition
    }


    fun paymentText(paymentText: PaymentText) = apply {
        _paymentText = paymentText
    }

    fun enableUiDismiss(enableUiDismiss: Boolean) = apply {
        _enableUiDismiss = enableUiDismiss
    }

    fun readerJobCallBack(readerJobCallBack: ReaderJobCallBack) = apply {
        _readerJobCallBack = readerJobCallBack
    }

    fun readerUIDisplayListener(readerUIDisplayListener: ReaderUIDisplayListener) = apply {
        _readerUIDisplayListener = readerUIDisplayListener
    }

    /**
     * Position for the reader UI.
     */
    fun uiDockPosition(uiDockPosition: UiDockPosition?) = apply {
        _uiDockPosition = uiDockPosition
    }

    /**
     * Presentation mode for the reader UI.
     */
    fun uiPresentationMode(uiPresentationMode: UiPresentationMode?) = apply {
        _uiPresentationMode = uiPresentationMode
    }

    /**
     * Controls second display usage. Defaults to [SupportSecondDisplay.DEFAULT].
     */
    fun supportSecondDisplay(option: SupportSecondDisplay) = apply {
        _supportSecondDisplay = option
    }

    /**
     * Controls where PIN is displayed. Defaults to [PinPosition.PRIMARY].
     */
    fun pinPosition(pinPosition: PinPosition) = apply {
        // Although it shares the name with the Int overload, this overload writes
        // _pinDisplayPosition and leaves _pinPosition at its Gravity value.
        _pinDisplayPosition = pinPosition
    }

    /**
     * Determines where the second display UI is docked.
     */
    fun secondDisplayDockPosition(position: UiDockPosition?) = apply {
        _secondDisplayDockPosition = position
    }

    /**
     * Configures the VAS merchant.
     */
    fun vasMerchant(
        merchantHash: String,
        merchantId: String,
        merchantUrl: String? = null
    ) = apply {
        // Each call replaces any earlier merchant config; merchantUrl is null when omitted.
        _vasMerchant = VasMerchantConfig(merchantHash, merchantId, merchantUrl)
    }

    /**
     * Checks run in argument order, so the first missing required field names the exception. For
     * example, with profileId and amount both unset, the message mentions profileId. The callback
     * check reports the name 'callBack'.
     */
    fun build() = ReadCardUIParams(
        profileId = checkNotNull(_profileId) { "Required field 'profileId' not set." },
        type = checkNotNull(_type) { "Required field 'type' not set." },
        amount = checkNotNull(_amount) { "Required field 'amount' not set." },
        otherAmount = _otherAmount ?: 0,
        currencyNumericCode = _currencyNumericCode,
        currencyDefaultFractionDigits = checkNotNull(_currencyDefaultFractionDigits) {
            "Required field 'currencyDefaultFractionDigits' not set."
        },
        scheme = _scheme,
        activity = checkNotNull(_activity) { "Required field 'activity' not set." },
        pinPosition = _pinPosition,
        paymentText = _paymentText,
        readerJobCallBack = checkNotNull(_readerJobCallBack) { "Required field 'callBack' not set." },
        readerUIDisplayListener = _readerUIDisplayListener,
        enableUiDismiss = _enableUiDismiss,
        uiDockPosition = _uiDockPosition,
        uiPresentationMode = _uiPresentationMode,
        supportSecondDisplay = _supportSecondDisplay,
        pinDisplayPosition = _pinDisplayPosition,
        secondDisplayDockPosition = _secondDisplayDockPosition,
        vasMerchant = _vasMerchant
    )
}
