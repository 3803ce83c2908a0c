/*
 * Copies the UI-level card-read parameters into the library's ReadCardParamsBuilder. Optional
 * values such as the currency code, the VAS merchant and the PIN display id are forwarded only
 * when present.
 */
@file:JvmName("ReadCardUIParamsKt")

package io.weldaria.softpos.reader_ui

import io.weldaria.softpos.library.ReadCardParams
import io.weldaria.softpos.library.ReadCardParamsBuilder
import io.weldaria.softpos.reader_ui.utils.DeviceProfile
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.SecondDisplayRuntime

fun ReadCardUIParams.toReaderParams() : ReadCardParams =
    ReadCardParamsBuilder()
        .profileId(profileId)
        .transactionType(type)
        .amount(amount)
        .otherAmount(otherAmount)
        .currencyDefaultFractionDigits(currencyDefaultFractionDigits)
        .scheme(scheme)
        .pinPosition(pinPosition)
        .activity(activity)
        .readerJobCallBack(readerJobCallBack).apply {
            currencyNumericCode?.let { currencyNumericCode(it) }
            vasMerchant?.let { merchant ->
                vasMerchant(merchant.toKernelMerchant())
            }
            (if (!DeviceProfile.isS90() && pinDisplayPosition == PinPosition.SECONDARY) SecondDisplayRuntime.activeDisplayId else null)?.let { pinDisplayId(it) }
        }.build()
