/*
 * Collects the fields of a card read through chained setters and turns them into a ReadCardParams
 * in build. Each setter returns this builder via apply, and a repeated call keeps the last value.
 * Required values start as null and are checked only at build time, so setters can be called in
 * any order. Optional values have defaults: no other amount, two fraction digits, the PIN pad at
 * bottom centre, and no currency, scheme, display or VAS merchant.
 */
package io.weldaria.softpos.library

import android.app.Activity
import io.weldaria.softpos.kernelsdk.VasMerchant

class ReadCardParamsBuilder {

    private var _profileId: String? = null
    private var _transactionType: TransactionType? = null
    private var _amount: Long? = null
    /**
     * Zero unless set, which passes the non-negative check in build.
     */
    private var _otherAmount: Long = 0L
    private var _currencyNumericCode: Int? = null
    private var _currencyDefaultFractionDigits: Int = 2
    private var _scheme: PaymentCardScheme? = null
    /**
     * The default is bottom plus horizontal centre; any int set through pinPosition is stored
     * without checking.
     */
    private var _pinPosition: Int = PinPosition.BOTTOM_CENTER.gravity
    private var _pinDisplayId: Int? = null
    private var _activity: Activity? = null
    private var _readerJobCallBack: ReaderJobCallBack? = null
    private var _vasMerchant: VasMerchant? = null

    fun profileId(profileId: String) = apply { _profileId = profileId }

    fun transactionType(transactionType: TransactionType) = apply { _transactionType = transactionType }

    fun amount(amount: Long) = apply { _amount = amount }

    fun otherAmount(otherAmount: Long) = apply { _otherAmount = otherAmount }

    fun currencyNumericCode(currencyNumericCode: Int) = apply { _currencyNumericCode = currencyNumericCode }

    fun currencyDefaultFractionDigits(digits: Int) = apply { _currencyDefaultFractionDigits = digits }

    fun scheme(scheme: PaymentCardScheme?) = apply { _scheme = scheme }

    fun pinPosition(gravity: Int) = apply { _pinPosition = gravity }

    fun pinDisplayId(displayId: Int) = apply { _pinDisplayId = displayId }

    fun activity(activity: Activity) = apply { _activity = activity }

    fun readerJobCallBack(readerJobCallBack: ReaderJobCallBack) = apply { _readerJobCallBack = readerJobCallBack }

    fun vasMerchant(vasMerchant: VasMerchant) = apply { _vasMerchant = vasMerchant }

    /** Profile, transaction type, amount, activity and callback are required; amounts can't be negative. */
    fun build(): ReadCardParams {
        // The amount is checked first, so it is reported before any other missing field; 0 passes
        // and -1 fails. checkNotNull and check both throw IllegalStateException with the given
        // message.
        val amount = checkNotNull(_amount) { "amount is required" }
        check(amount >= 0L) { "amount must not be negative" }
        check(_otherAmount >= 0L) { "otherAmount must not be negative" }
        check(_currencyDefaultFractionDigits >= 0) { "currencyDefaultFractionDigits must not be negative" }
        // The remaining required fields are checked in argument order. For example, with amount
        // set but profileId and activity unset, the message names profileId.
        return ReadCardParams(
            profileId = checkNotNull(_profileId) { "profileId is required" },
            transactionType = checkNotNull(_transactionType) { "transactionType is required" },
            amount = amount,
            otherAmount = _otherAmount,
            currencyNumericCode = _currencyNumericCode,
            currencyDefaultFractionDigits = _currencyDefaultFractionDigits,
            scheme = _scheme,
            pinPosition = _pinPosition,
            pinDisplayId = _pinDisplayId,
            activity = checkNotNull(_activity) { "activity is required" },
            readerJobCallBack = checkNotNull(_readerJobCallBack) { "readerJobCallBack is required" },
            vasMerchant = _vasMerchant,
        )
    }
}
