/*
 * Wraps an exception so the settings flow can start a location fix without handling the Play
 * services type itself.
 */
package io.weldaria.terminalsdk.location

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import timber.log.Timber

internal class ResolvableApiException(private val resolvableApiException: Exception) {
    @Suppress("DEPRECATION")
    @Throws(IntentSender.SendIntentException::class)
    fun startResolutionForResult(activity: Activity, code: Int) {
        // A Play services ResolvableApiException shows its own resolution. Any other exception
        // opens the system location settings under the same request code, and a launch failure is
        // only logged.
        if (resolvableApiException is com.google.android.gms.common.api.ResolvableApiException) {
            resolvableApiException.startResolutionForResult(activity, code)

        } else {
            try {
                val locationIntent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                activity.startActivityForResult(locationIntent, code)
            } catch (e: Throwable) {
                Timber.d(e.message)
            }
        }
    }
}
