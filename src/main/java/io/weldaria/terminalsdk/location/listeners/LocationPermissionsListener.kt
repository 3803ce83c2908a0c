/*
 * Callbacks that report, as boolean flags, GPS unavailability and a missing location permission.
 */
package io.weldaria.terminalsdk.location.listeners

internal interface LocationPermissionsListener {
    fun onGpsLocationAvailability(isGpsLocationUnavailable: Boolean)
    fun onLocationPermission(isLocationPermissionMissing: Boolean)
}
