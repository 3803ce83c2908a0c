package io.weldaria.softpos.kernelsdk

import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager
import io.weldaria.softpos.kernelsdk.vas.AppleVasProvider

/** Reads the merchant's Apple VAS pass from the card on the device. */
internal object VasParser {
    fun parse(deviceManager: WeldariaDeviceManager?, merchant: VasMerchant): Vas? =
        AppleVasProvider(merchant).loadVas(deviceManager)
}
