package io.weldaria.softpos.library

import android.app.Activity
import io.weldaria.softpos.kernelsdk.VasMerchant

/** What a VAS read needs. */
data class ReadVasParams(
    val activity: Activity,
    val vasMerchant: VasMerchant,
    val readVasCallBack: ReadVasCallBack,
)
