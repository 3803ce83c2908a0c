/*
 * Receives a device check result as a DeviceStatus; implementations may throw
 * IllegalAccessException.
 */
package io.weldaria.softpos.trustsdk

interface TrustDeviceCheckCallback {
    @Throws(IllegalAccessException::class)
    fun onResult(status: DeviceStatus)
}
