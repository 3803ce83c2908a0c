/*
 * Keeps a host app informed of the device location and of whether location permission and system
 * location services are available. initializeLocationManager stores the application, listeners and
 * callbacks, then starts two endless coroutines on the main thread. One reports changes in
 * permission and location-enabled state every five minutes, and the other requests a fix every
 * currentPollingIntervalMs through Play Services' fused provider or the platform network and GPS
 * providers. Every delivered location passes through deliverLocation, which restores the
 * five-minute interval, while each failure drops it to one minute. checkLocationSettings is a
 * separate one-shot check that reports through a LocationSettingsListener, and it also needs
 * initialization first because it reads the stored application.
 */
package io.weldaria.terminalsdk.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.Task
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.location.listeners.LocationPermissionsListener
import io.weldaria.terminalsdk.location.listeners.LocationSettingsListener
import io.weldaria.terminalsdk.location.listeners.LocationSettingsStatusFailure
import io.weldaria.terminalsdk.location.listeners.LocationUpdatesListener
import io.weldaria.terminalsdk.utils.MobileServices
import io.weldaria.terminalsdk.utils.MobileServicesUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Process-wide singleton whose fields are shared by the two polling loops, the location callbacks
 * and the settings check, so every entry point depends on initializeLocationManager having run.
 */
internal object LocationManager {
    /** Normal steady-state poll interval (5 minutes). Updated to 1 min on failure. */
    private const val NORMAL_POLLING_INTERVAL_MS = 5 * 60 * 1000L // 5 minutes
    /** Fast interval after a failure (1 minute) for quick recovery. */
    private const val FAST_POLLING_INTERVAL_MS = 1 * 60 * 1000L // 60 seconds

    /**
     * These lateinit fields are set only in initializeLocationManager, and reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var application: Application
    private lateinit var locationUpdatesListener: LocationUpdatesListener
    private lateinit var locationPermissionsListener: LocationPermissionsListener

    /**
     * No-op defaults let the success and failure handlers call these unconditionally even when the
     * caller supplied no callback.
     */
    private var onLocationUnavailableCallback: () -> Unit = {}
    private var onLocationRecoveredCallback: () -> Unit = {}

    /**
     * Written by the success and failure handlers and read by the polling loop just before each
     * delay, so a change only affects the next wait. For example, a failure sets 60000 ms, the
     * loop sleeps one minute, and a later success sets 300000 ms again.
     */
    @Volatile
    private var currentPollingIntervalMs: Long = NORMAL_POLLING_INTERVAL_MS
    
    // Why: Primary scope for GPS polling and state monitoring.
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * Must run before any other method here, and it starts both loops immediately on the main
     * thread.
     */
    fun initializeLocationManager(
        application: Application, locationPermissionsListener: LocationPermissionsListener,
        locationUpdatesListener: LocationUpdatesListener,
        onLocationUnavailable: () -> Unit = {},
        onLocationRecovered: () -> Unit = {}
    ) {
        this.locationPermissionsListener = locationPermissionsListener
        this.locationUpdatesListener = locationUpdatesListener
        this.application = application
        this.onLocationUnavailableCallback = onLocationUnavailable
        this.onLocationRecoveredCallback = onLocationRecovered
        // Resets the pace so a fresh initialization starts with five-minute waits.
        currentPollingIntervalMs = NORMAL_POLLING_INTERVAL_MS

        // Why: Monitor permission status periodically to catch revocations or deny-to-allow transitions.
        // Also monitors GPS/Location enabled status (LocationManagerCompat.isLocationEnabled) — reports changes
        // via onGpsLocationAvailability so UI can update when user turns location/GPS on or off.
        val previousArePermissionsDeniedValue = AtomicBoolean()
        // Both trackers start false, so the first pass sends a callback only if permissions are
        // already denied or location is already off, and a fully allowed start reports nothing.
        val previousIsGpsDisabledValue = AtomicBoolean()
        // Runs at a fixed five-minute pace, independent of the interval that the fetch loop
        // shortens after failures.
        scope.launch {
            while (isActive) {
                val arePermissionsDenied = arePermissionsDenied()
                // Only transitions reach the listener; a switch from denied to granted produces
                // one onLocationPermission(false) at the next check.
                if (arePermissionsDenied != previousArePermissionsDeniedValue.get()) {
                    previousArePermissionsDeniedValue.set(arePermissionsDenied)
                    locationPermissionsListener.onLocationPermission(arePermissionsDenied)
                }

                val isGpsDisabled = isLocationDisabled()
                if (isGpsDisabled != previousIsGpsDisabledValue.get()) {
                    previousIsGpsDisabledValue.set(isGpsDisabled)
                    // Report the disabled state
                    locationPermissionsListener.onGpsLocationAvailability(
                        isGpsDisabled
                    )
                }

                // Throws CancellationException if the scope was cancelled while the listeners ran,
                // so the loop stops before sleeping again.
                ensureActive()
                delay(NORMAL_POLLING_INTERVAL_MS)
            }
        }

        // Why: Periodic location polling; the interval shortens after a failed fetch.
        scope.launch {
            // Runs its first fetch at once, then sleeps for whatever interval the latest success
            // or failure left behind.
            while (isActive) {
                val arePermissionsDenied = arePermissionsDenied()
                val isLocationDisabled = isLocationDisabled()

                // A denied permission or disabled location is recorded as a failure without any
                // request, so while either holds the unavailable callback fires once a minute.
                if (arePermissionsDenied || isLocationDisabled) {
                    handleLocationFetchFailure()
                } else if (!startLocationUpdates()) {
                    handleLocationFetchFailure()
                }

                ensureActive()
                // Reads the interval after this pass, so a failure recorded just now already
                // shortens this wait to one minute.
                delay(currentPollingIntervalMs)
            }
        }
    }

    /** Why: Helper to check if app lacks required location permissions. */
    private fun arePermissionsDenied(): Boolean {
        val isCoarseLocationPermissionDenied =
            ActivityCompat.checkSelfPermission(
                application,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED

        val isFineLocationPermissionDenied =
            ActivityCompat.checkSelfPermission(
                application,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED

        // Counts as denied only when both coarse and fine are refused; holding either one is
        // enough to proceed.
        return isCoarseLocationPermissionDenied && isFineLocationPermissionDenied
    }

    /** Why: Helper to check if system-level location services are turned off. */
    private fun isLocationDisabled(): Boolean {
        // A missing system service is treated as location enabled, because the early return yields
        // false.
        val locationManager =
            ContextCompat.getSystemService(application, android.location.LocationManager::class.java) ?: return false
        return !LocationManagerCompat.isLocationEnabled(locationManager)
    }

    /** Why: Dispatches update requests based on the device's mobile service type with a safety guard. */
    internal fun startLocationUpdates(): Boolean {
        // Repeats the loop's guard so direct callers also get false without dispatching anything.
        if (arePermissionsDenied() || isLocationDisabled()) return false

        // Stays false if firstMobileServiceAppeared runs neither lambda, and the caller then
        // treats that as a failure.
        var didAttempt = false
        
        // Why: Any failure while dispatching counts as not started.
        try {
            // Only exceptions thrown synchronously while dispatching turn into false; failures
            // reported later by callbacks go through their own handlers.
            with(MobileServicesUtils) { application.firstMobileServiceAppeared({
                didAttempt = true
                getGMSLocation()
            }, {
                didAttempt = true
                getOtherLocation()
            }) }
        } catch (e: Throwable) {
            return false
        }
        
        return didAttempt
    }

    /** Fetches location via Google Mobile Services (Play Services). */
    @SuppressLint("MissingPermission")
    internal fun getGMSLocation() {
        // Allows at most two high-accuracy updates, but the callback unregisters itself after the
        // first non-empty result.
        val mLocationRequest: LocationRequest = LocationRequest.create()
            .setPriority(
                LocationRequest.PRIORITY_HIGH_ACCURACY
            )
            .setNumUpdates(2)
        val locationClient = LocationServices.getFusedLocationProviderClient(application)

        val callback: LocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // An empty result is ignored and the request stays registered, so the second
                // allowed update can still deliver.
                if (locationResult.locations.isNotEmpty()) {
                    val gmsLocation = locationResult.locations[0]
                    // This result goes through deliverLocation, which resets the polling
                    // interval and fires the recovered callback.
                    deliverLocation(gmsLocation.toWeldaRiaLocation())
                    // Unregisters after the first fix so one poll produces one delivery from this
                    // provider.
                    locationClient.removeLocationUpdates(this)
                }
            }
        }

        // When the request task fails, the platform providers are tried instead, and that fallback
        // records its own success or failure.
        locationClient.requestLocationUpdates(
            mLocationRequest, callback, Looper.getMainLooper()
        ).addOnFailureListener { getOtherLocation() }
    }

    /** Listeners registered by [getOtherLocation] so we can clear them when no longer needed. */
    private val pendingOtherListeners = mutableListOf<android.location.LocationListener>()

    /** Fetches location via standard Android Location APIs as a fallback for non-GMS devices. */
    @SuppressLint("MissingPermission")
    internal fun getOtherLocation() {
        // The safe cast yields null for a missing or unexpected service, which is recorded as a
        // failure.
        val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
        if (locationManager == null) {
            handleLocationFetchFailure()
            return
        }
        // Clear any previous listeners so they don't stay alive when we re-request.
        clearPendingOtherListeners(locationManager)

        // Only providers enabled now are used; a provider turned on later is picked up on the next
        // poll.
        val isNetworkTrackingAllowed =
            locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
        val isGpsTrackingAllowed =
            locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)

        // Request fresh location updates from each enabled provider.
        if (isNetworkTrackingAllowed) {
            // runCatching hides registration errors, so a listener may sit in the list without
            // being registered, and its later removal is also wrapped.
            runCatching {
                val networkListener = object : android.location.LocationListener {
                    override fun onLocationChanged(location: android.location.Location) {
                        deliverLocation(location.toWeldaRiaLocation())
                        // Removes both the network and the GPS listener, so the first fix from
                        // either provider ends this round.
                        clearPendingOtherListeners(locationManager)
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }
                pendingOtherListeners.add(networkListener)
                // A minimum time of 0 and a distance of 0 ask for updates as often as the provider
                // gives them. Without a Looper argument, callbacks use the calling thread's
                // Looper, which here is normally main.
                locationManager.requestLocationUpdates(
                    android.location.LocationManager.NETWORK_PROVIDER,
                    0L,
                    0f,
                    networkListener
                )
            }
        }
        if (isGpsTrackingAllowed) {
            runCatching {
                val gpsListener = object : android.location.LocationListener {
                    override fun onLocationChanged(location: android.location.Location) {
                        deliverLocation(location.toWeldaRiaLocation())
                        clearPendingOtherListeners(locationManager)
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }
                pendingOtherListeners.add(gpsListener)
                locationManager.requestLocationUpdates(
                    android.location.LocationManager.GPS_PROVIDER,
                    0L,
                    0f,
                    gpsListener
                )
            }
        }

        // With neither provider enabled nothing is registered; the earlier clear has already
        // removed the old listeners, and the round counts as a failure.
        if (!isNetworkTrackingAllowed && !isGpsTrackingAllowed) {
            handleLocationFetchFailure()
            return
        }

        // Also call last known so we still deliver something immediately; onLocationChanged will give the newest.
        listOf(
            android.location.LocationManager.NETWORK_PROVIDER,
            android.location.LocationManager.GPS_PROVIDER
        ).forEach { provider ->
            val lastKnownLocation = runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
            // Cached fixes may be old, yet each non-null one is delivered at once: up to two
            // calls, network then GPS, each resetting the interval before any fresh listener
            // result arrives.
            if (lastKnownLocation != null) {
                deliverLocation(lastKnownLocation.toWeldaRiaLocation())
            }
        }
    }

    /** Removes any listeners added for "other" provider and clears the list. */
    private fun clearPendingOtherListeners(locationManager: android.location.LocationManager) {
        // Skips the loop when nothing is pending, which is the case after an earlier callback
        // already cleared the list.
        if (pendingOtherListeners.isEmpty()) return
        pendingOtherListeners.forEach { listener ->
            runCatching { locationManager.removeUpdates(listener) }
        }
        // Clearing after removal keeps the list matching the listeners that are still registered,
        // so one fix cannot remove listeners of a later round.
        pendingOtherListeners.clear()
    }

    /**
     * One-shot check that reports through the given listener, not the stored listeners. Any other
     * service type, or a thrown exception, ends without calling the listener.
     */
    fun checkLocationSettings(
        activity: Activity,
        locationSettingsListener: LocationSettingsListener
    ) {
        try {
            // Reads the stored application, so it needs initializeLocationManager first, while the
            // checks below use the activity.
            when (with(MobileServicesUtils) { application.getMobileService() }) {
                MobileServices.GMS -> checkGMSLocationSetting(
                    activity,
                    locationSettingsListener
                )

                MobileServices.Other -> checkOtherLocationSetting(
                    activity,
                    locationSettingsListener
                )

                else -> {
                }
            }
        } catch (e: Throwable) {
            // Failures are ignored.
        }
    }

    private fun checkGMSLocationSetting(
        activity: Activity,
        locationSettingsListener: LocationSettingsListener
    ) {
        // This request only describes what the settings must support for the check; it is never
        // used to fetch locations.
        val locationRequest = LocationRequest.create()
            .setInterval(3000)
            .setExpirationDuration(3000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)

        val mSettingsClient = LocationServices.getSettingsClient(activity)
        val mLocationSettingsRequest = builder.build()
        val task = mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
        // One listener covers success and failure: getResult rethrows the task's ApiException,
        // which is routed to the error path.
        task.addOnCompleteListener { task ->
            try {
                checkGMSLocationSettingOnSuccess(locationSettingsListener, task)
            } catch (e: ApiException) {
                checkGMSLocationSettingOnError(locationSettingsListener, e)

            }

        }
    }

    private fun checkGMSLocationSettingOnSuccess(
        locationSettingsListener: LocationSettingsListener,
        task: Task<LocationSettingsResponse>
    ) {
        // Reaching the next line proves the task succeeded, because getResult throws for a failed
        // task.
        task.getResult(ApiException::class.java)
        locationSettingsListener.onLocationSettingsSuccess()
    }

    private fun checkGMSLocationSettingOnError(
        locationSettingsListener: LocationSettingsListener,
        e: Exception
    ) {
        Timber.d("error message:$e")

        // Anything other than an ApiException offers no resolution, so it is reported as a change
        // that cannot be made.
        if (e !is ApiException) {
            locationSettingsListener.onLocationSettingsFailure(
                LocationSettingsStatusFailure.ResultSettingsChangeUnavailable
            )
            return
        }
        try {
            // The cast throws for an ApiException that cannot be resolved, and the catch below
            // reports that case as unavailable. The unqualified ResolvableApiException on the next
            // line is this package's own wrapper, not the Play Services class.
            val rae = e as com.google.android.gms.common.api.ResolvableApiException
            val resolvableApiException = ResolvableApiException(rae)
            locationSettingsListener.onLocationSettingsFailure(
                LocationSettingsStatusFailure.ResultResolutionRequired(resolvableApiException)
            )
        } catch (ex: Throwable) {
            locationSettingsListener.onLocationSettingsFailure(
                LocationSettingsStatusFailure.ResultSettingsChangeUnavailable
            )
        }
    }

    private fun checkOtherLocationSetting(
        activity: Activity,
        locationSettingsListener: LocationSettingsListener
    ) {
        // Uses the activity context, and a null manager makes both provider checks false.
        val locationManager =
            activity.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager?

        val isNetworkTrackingAllowed = locationManager?.isProviderEnabled(
            android.location.LocationManager.NETWORK_PROVIDER
        ) ?: false

        val isGpsTrackingAllowed = locationManager?.isProviderEnabled(
            android.location.LocationManager.GPS_PROVIDER
        ) ?: false

        // Either provider being enabled counts as success, the same rule getOtherLocation uses
        // when registering listeners.
        if (isNetworkTrackingAllowed || isGpsTrackingAllowed) {
            locationSettingsListener.onLocationSettingsSuccess()
        } else {
            // Wraps a bare Exception, so this failure carries no Play Services resolution that a
            // caller could start.
            val resolvableApiException = ResolvableApiException(Exception())
            locationSettingsListener.onLocationSettingsFailure(
                LocationSettingsStatusFailure.ResultResolutionRequired(resolvableApiException)
            )
        }
    }

    /**
     * Success is recorded before the listener runs, so the recovered callback always comes before
     * onLocationUpdated for the same fix.
     */
    private fun deliverLocation(location: Location) {
        handleLocationFetchSuccess()
        locationUpdatesListener.onLocationUpdated(location)
    }

    /**
     * Not deduplicated: every failure fires the unavailable callback again, even when the previous
     * poll also failed.
     */
    private fun handleLocationFetchFailure() {
        currentPollingIntervalMs = FAST_POLLING_INTERVAL_MS
        onLocationUnavailableCallback()
    }

    /**
     * Fires on every delivered location, including both cached fixes in a single round, not just
     * after a failure.
     */
    private fun handleLocationFetchSuccess() {
        currentPollingIntervalMs = NORMAL_POLLING_INTERVAL_MS
        onLocationRecoveredCallback()
    }
}
