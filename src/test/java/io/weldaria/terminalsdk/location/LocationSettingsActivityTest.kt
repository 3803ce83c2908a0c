/*
 * Drives LocationSettingsActivity from a host Activity and records, in order, each result code it
 * sends back through a ResultReceiver. The denial branches run first. The test then grants fine
 * location, turns off both providers and initializes LocationManager, so the activity opens the
 * system location settings; the answer from that screen, fed back through the shadow, decides the
 * reported code.
 */
package io.weldaria.terminalsdk.location

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.ResultReceiver
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.location.listeners.LocationPermissionsListener
import io.weldaria.terminalsdk.location.listeners.LocationUpdatesListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationSettingsActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Result codes in the order the launched activities answered. The final assertion relies on
     * that order.
     */
    private val codes = mutableListOf<Int>()

    /** As RequestLocationPermissionAction starts it: buildIntent with a result receiver. */
    private fun launch(): LocationSettingsActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With a null Handler, ResultReceiver calls onReceiveResult directly on the sending
        // thread, so codes is filled before the next line of the test runs.
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                codes += resultCode
            }
        }
        host.startActivity(LocationSettingsActivity.buildIntent(host, receiver))
        // The intent the host tried to start is taken from its shadow and used to build the real
        // activity under test.
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(LocationSettingsActivity::class.java, intent).setup().get()
    }

    @Test
    fun answersEachOutcomeWithItsResultCode() {
        val fine = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // With no rationale flag a denial is expected to count as permanent. Once
        // shouldShowRequestPermissionRationale is true, the same denial is a plain one, which
        // gives the expected order.
        launch().onRequestPermissionsResult(100, fine, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(fine[0], true)
        launch().onRequestPermissionsResult(100, fine, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(LocationSettingsActivity.RESULT_PERMANENTLY_PERMISSION_DENIED, LocationSettingsActivity.RESULT_PERMISSION_DENIED), codes)

        // Permission held but location off: the system settings screen is opened, and its answer
        // decides the code.
        shadowOf(app).grantPermissions(fine[0])
        val locationManager = app.getSystemService(android.location.LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false)
        // The listeners do nothing, since only the result codes sent by the activity are checked.
        LocationManager.initializeLocationManager(app, object : LocationPermissionsListener {
            override fun onGpsLocationAvailability(isGpsLocationUnavailable: Boolean) {}
            override fun onLocationPermission(isLocationPermissionMissing: Boolean) {}
        }, object : LocationUpdatesListener {
            override fun onLocationUpdated(location: Location) {}
        })
        // RESULT_OK from the settings screen is expected to pass through as RESULT_OK, while
        // RESULT_CANCELED is reported as RESULT_GPS_NOT_ENABLED.
        for (answer in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            val activity = launch()
            // Starts are recorded app-wide, so the ones of the launches above come first.
            val settings = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .first { it.intent.action == Settings.ACTION_LOCATION_SOURCE_SETTINGS }
            assertEquals(101, settings.requestCode)
            shadowOf(activity).receiveResult(settings.intent, answer, null)
        }
        // drop(2) skips the two codes from the denial launches at the start.
        assertEquals(listOf(Activity.RESULT_OK, LocationSettingsActivity.RESULT_GPS_NOT_ENABLED), codes.drop(2))
    }
}
