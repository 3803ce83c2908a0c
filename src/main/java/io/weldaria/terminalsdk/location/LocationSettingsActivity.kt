/*
 * Runs a UI-less location-readiness flow that ends in one result code. It first gets fine-location
 * permission, then asks LocationManager to check device settings, and starts a resolution screen
 * when one is offered. Control runs from onCreate through onRequestPermissionsResult to
 * checkDeviceLocationSettings, and optionally on to onActivityResult. Every exit goes through
 * finishWithResult.
 */
package io.weldaria.terminalsdk.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import io.weldaria.terminalsdk.location.listeners.LocationSettingsListener
import io.weldaria.terminalsdk.location.listeners.LocationSettingsStatusFailure
import timber.log.Timber

internal class LocationSettingsActivity : AppCompatActivity() {

    /**
     * Read from the launch intent. It is null when the caller gave none, and then only setResult
     * reports the outcome.
     */
    private var resultReceiver: ResultReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 33 (TIRAMISU) adds the typed getParcelableExtra, and earlier versions use the
        // untyped overload.
        resultReceiver =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(
                    EXTRA_RESULT_RECEIVER, ResultReceiver::class.java
                )
            } else {
                intent.getParcelableExtra(EXTRA_RESULT_RECEIVER)
            }

        // Returning here defers the settings check until onRequestPermissionsResult, so the check
        // runs only once permission is held.
        if (!isLocationPermissionGranted()) {
            requestLocationPermission()
            return
        }

        checkDeviceLocationSettings()
    }

    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_CODE_LOCATION_PERMISSION
        )
    }

    private fun checkDeviceLocationSettings() {
        LocationManager.checkLocationSettings(this, object : LocationSettingsListener {
            override fun onLocationSettingsSuccess() {
                finishWithResult(RESULT_OK)
            }

            override fun onLocationSettingsFailure(locationSettingsStatusFailure: LocationSettingsStatusFailure) {
                // A resolvable failure starts a resolution whose outcome comes back through
                // onActivityResult under REQUEST_CODE_LOCATION_SETTINGS. An unchangeable setting
                // ends the flow at once.
                when (locationSettingsStatusFailure) {

                    is LocationSettingsStatusFailure.ResultResolutionRequired -> {
                        locationSettingsStatusFailure.resolvable.startResolutionForResult(
                            this@LocationSettingsActivity,
                            REQUEST_CODE_LOCATION_SETTINGS
                        )
                    }

                    LocationSettingsStatusFailure.ResultSettingsChangeUnavailable -> {
                        finishWithResult(RESULT_GPS_NOT_ENABLED)
                    }
                }
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // grantResults is empty when the permission request was interrupted
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkDeviceLocationSettings()
        } else {
            // A foreign request code, an empty grantResults or a refusal all land here. If no
            // rationale would be shown, the result is a permanent denial, and otherwise a plain
            // denial.
            if (isLocationPermissionPermanentlyDenied()) {
                Timber.d("Location permission permanently denied")
                finishWithResult(RESULT_PERMANENTLY_PERMISSION_DENIED)
            } else {
                Timber.d("Location permission denied")
                finishWithResult(RESULT_PERMISSION_DENIED)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK for the settings request counts as success. A cancel or any other request
        // code ends with RESULT_GPS_NOT_ENABLED.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS && resultCode == RESULT_OK) {
            Timber.d("Location settings changed")
            finishWithResult(RESULT_OK)
        } else {
            finishWithResult(RESULT_GPS_NOT_ENABLED)
        }
    }

    /**
     * Both the activity result and the optional receiver get the same code before the activity
     * closes.
     */
    private fun finishWithResult(resultCode: Int) {
        setResult(resultCode)
        resultReceiver?.send(resultCode, null)
        finish()
    }

    companion object {
        /**
         * These are outcome codes besides Activity.RESULT_OK (-1), which means permission is held
         * and settings are satisfied.
         */
        const val RESULT_PERMISSION_DENIED = 0
        const val RESULT_PERMANENTLY_PERMISSION_DENIED = 1
        const val RESULT_GPS_NOT_ENABLED = 2

        /**
         * These codes tell the permission callback apart from the settings-resolution callback.
         */
        private const val REQUEST_CODE_LOCATION_PERMISSION = 100
        private const val REQUEST_CODE_LOCATION_SETTINGS = 101
        private const val EXTRA_RESULT_RECEIVER = "io.weldaria.terminalsdk.location.RESULT_RECEIVER"

        /**
         * The extra is added only when non-null, so onCreate then reads null.
         */
        fun buildIntent(context: Context, resultReceiver: ResultReceiver? = null): Intent {
            val intent = Intent(context, LocationSettingsActivity::class.java)
            if (resultReceiver != null) {
                intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver)
            }
            return intent
        }
    }
}
