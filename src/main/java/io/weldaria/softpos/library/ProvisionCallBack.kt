package io.weldaria.softpos.library

import io.weldaria.softpos.utils.WeldaRiaError

/** Receives the result of provisioning the device. */
interface ProvisionCallBack {
    fun onSuccess(deviceToken: String)
    fun onFailure(error: WeldaRiaError)
}
