package io.weldaria.softpos.library

import android.app.Activity
import io.weldaria.softpos.kernelsdk.VasMerchant

/** What a card read needs; built by [ReadCardParamsBuilder]. */
data class ReadCardParams(
    val profileId: String,
    val transactionType: TransactionType,
    val amount: Long,
    val otherAmount: Long,
    val currencyNumericCode: Int?,
    val currencyDefaultFractionDigits: Int,
    val scheme: PaymentCardScheme?,
    val pinPosition: Int,
    val pinDisplayId: Int?,
    val activity: Activity,
    val readerJobCallBack: ReaderJobCallBack,
    val vasMerchant: VasMerchant?,
)
