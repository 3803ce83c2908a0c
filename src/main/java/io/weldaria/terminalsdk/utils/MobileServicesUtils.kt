/*
 * Checks whether Google Play services are usable on the device and whether the app was installed
 * by the Play Store. Calling the object runs the check once and sets a state flow to true when
 * services are unusable; nothing here sets it back to false. The Context extension helpers can
 * also be called on their own from within this object's scope.
 */
package io.weldaria.terminalsdk.utils

import android.content.Context
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object MobileServicesUtils {

    private val _mobileServiceMissing = MutableStateFlow(false)
    val mobileServiceMissing: StateFlow<Boolean> = _mobileServiceMissing.asStateFlow()

    /**
     * Declared suspend but it does no suspending work; it only ever moves the flag from false to
     * true.
     */
    suspend operator fun invoke(context: Context) {
        context.firstMobileServiceAppeared(
            google = {},
            others = {
                _mobileServiceMissing.value = true
            }
        )
    }

    fun Context.firstMobileServiceAppeared(
        google: () -> Unit,
        others: () -> Unit
    ) {
        // Only SUCCESS counts as available; any other result code from the check goes to the
        // others branch.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            google()

        } else {
            others()
        }
    }

    fun Context.isGmsAvailable() = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

    /**
     * Maps the availability check onto the enum, GMS on SUCCESS and Other in every other case.
     */
    fun Context.getMobileService() = when {
        isGmsAvailable() -> MobileServices.GMS
        else -> MobileServices.Other
    }

    /**
     * Detects whether the host app was installed from Google Play Store.
     *
     * Returns true only when the installing package is `com.android.vending`.
     */
    fun Context.isInstalledFromGooglePlayStore(): Boolean {
        // Any throwable, including an unknown package, yields false instead of propagating.
        return try {
            val packageManager = this.packageManager
            // API 30 and above use getInstallSourceInfo, older releases the deprecated
            // getInstallerPackageName; a null installer, as with a sideloaded app, compares
            // unequal and gives false.
            val isFromPlayStore = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(this.packageName).installingPackageName == "com.android.vending"
            } else {
                packageManager.getInstallerPackageName(this.packageName) == "com.android.vending"
            }
            isFromPlayStore
        } catch (e: Throwable) {
            // If we can't determine the installer, default to false for safety
            false
        }
    }
}
