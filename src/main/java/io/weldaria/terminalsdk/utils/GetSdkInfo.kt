/*
 * Reads the SDK version string from the host app's manifest meta-data. It returns "Unknown" when
 * the key is absent or the lookup throws.
 */
package io.weldaria.terminalsdk.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

fun Activity.getSdkVersion(): String {
    try {
        // API 33 and above need the ApplicationInfoFlags overload; older versions use the
        // deprecated int flags.
        val metaData: Bundle? =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))?.metaData
        } else {
            @Suppress("DEPRECATION")
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)?.metaData
        }
        return metaData?.getString("io.weldaria.terminalsdk.terminal_sdk_version") ?: "Unknown"
    } catch (e: Exception) {
        // The failure is logged and control falls through to the "Unknown" return below.
        TerminalLogger.d("failed to read terminal sdk version")
    }

    return "Unknown"
}
