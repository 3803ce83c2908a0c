/*
 * Adapts Android location APIs for the SDK. It checks the fine-location permission, reports when
 * no permission rationale would be shown, and converts a platform Location into the SDK's Location
 * with a mock flag.
 */
package io.weldaria.terminalsdk.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.weldaria.terminalsdk.data.dto.Location

internal fun Context.isLocationPermissionGranted(): Boolean {
    return ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
}

/**
 * True whenever shouldShowRequestPermissionRationale is false. The activity calls it only after a
 * refusal, where it is read as a permanent denial.
 */
fun Activity.isLocationPermissionPermanentlyDenied(): Boolean {
    return !ActivityCompat.shouldShowRequestPermissionRationale(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
}

internal fun android.location.Location.toWeldaRiaLocation(): Location {
    return Location(
        longitude = longitude,
        latitude = latitude,
        isLocationFromMock = isMock(this),
    )
}

/**
 * API 31 (S) and later expose isMock, while older versions use isFromMockProvider.
 */
internal fun isMock(location: android.location.Location): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock
    else location.isFromMockProvider
}
