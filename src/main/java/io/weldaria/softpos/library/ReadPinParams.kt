package io.weldaria.softpos.library

import android.app.Activity

/** What a PIN job needs; built by [ReadPinParamsBuilder]. */
data class ReadPinParams(
    val profileId: String,
    val activity: Activity,
    val pinDisplayId: Int?,
    val pinPosition: Int,
    val readerEnvelope: ReaderEnvelope,
    val pinJobCallBack: PinJobCallBack,
)
