/*
 * Reports a location settings check as either success or a typed failure.
 */
package io.weldaria.terminalsdk.location.listeners

internal interface LocationSettingsListener {
    fun onLocationSettingsSuccess()
    fun onLocationSettingsFailure(locationSettingsStatusFailure: LocationSettingsStatusFailure)
}
