/*
 * Turns device and host-app details into flat string maps of tags. asTags copies every fixed
 * DeviceInfo field, adds optional fields only when they carry a value, routes network and hardware
 * identifiers through hashTag or preview, and finally merges tags from the first cell entry via
 * toMinimalTags. Exceptions from hashTag are not caught, so they reach the caller. getHostAppInfo
 * reads the app's own package data and falls back to an empty map on any failure.
 */
package io.weldaria.terminalsdk.utils

import android.content.Context
import java.security.NoSuchAlgorithmException

@Throws(NoSuchAlgorithmException::class)
fun DeviceInfo.asTags(): Map<String, String> {
    // mutableMapOf keeps insertion order, so tags come out in the order they are written below.
    val m = mutableMapOf<String, String>()

    m["os_name"] = os_name
    m["os_version"] = os_version
    m["brand"] = brand
    m["model"] = model
    // An archs list of ["arm64-v8a", "armeabi-v7a"] becomes "arm64-v8a,armeabi-v7a", and an empty
    // list becomes an empty string.
    m["archs"] = archs.joinToString(",")
    m["battery_level"] = battery_level
    m["battery_temperature"] = battery_temperature.toString()
    m["boot_time"] = boot_time
    m["charging"] = charging.toString()
    m["connection_type"] = connection_type
    m["family"] = family
    m["free_memory"] = free_memory
    m["free_storage"] = free_storage
    m["android_id"] = android_id.hashTag()
    m["language"] = language
    m["locale"] = locale
    m["low_memory"] = low_memory.toString()
    m["manufacturer"] = manufacturer
    m["memory_size"] = memory_size
    m["model_id"] = model_id
    m["device"] = device
    m["online"] = online.toString()
    m["orientation"] = orientation
    m["processor_count"] = processor_count.toString()
    m["processor_frequency_mhz"] = processor_frequency_mhz.toString()
    m["screen_density"] = screen_density.toString()
    m["screen_dpi"] = screen_dpi.toString()
    m["screen_height_pixels"] = screen_height_pixels.toString()
    m["screen_resolution"] = screen_resolution
    m["screen_width_pixels"] = screen_width_pixels.toString()
    m["simulator"] = simulator.toString()
    m["storage_size"] = storage_size
    m["timezone"] = timezone
    m["api_level"] = api_level.toString()
    m["kernel_version"] = kernel_version
    m["build_fingerprint"] = build_fingerprint

    m["board"] = board
    m["bootloader"] = bootloader
    m["display"] = display
    m["hardware"] = hardware
    m["product"] = product
    m["build_type"] = build_type
    m["build_user"] = build_user

    // Null or blank optional values leave the key out entirely rather than storing an empty
    // string, so "  " adds no sim_operator_name tag.
    sim_operator_name?.takeIf { it.isNotBlank() }?.let { m["sim_operator_name"] = it }
    sim_country?.takeIf { it.isNotBlank() }?.let { m["sim_country"] = it }

    phone_type?.takeIf { it.isNotBlank() }?.let { m["phone_type"] = it }


    ssid?.takeIf { it.isNotBlank() }?.let { m["ssid"] = it.hashTag() }
    bssid?.takeIf { it.isNotBlank() }?.let { m["bssid"] = it.hashTag() }
    // Only null is skipped here, so an rssi of 0 is still tagged.
    rssi?.let { m["rssi"] = it.toString() }

    serial?.takeIf { it.isNotBlank() }?.let { m["serial"] = it.preview() }
    imei?.takeIf { it.isNotBlank() }?.let { m["imei"] = it.preview() }
    simSerialNumber?.takeIf { it.isNotBlank() }?.let { m["simSerialNumber"] = it.preview() }

    wifiMacAddress?.takeIf { it.isNotBlank() }?.let { m["wifiMacAddress"] = it.preview() }

    m["uptime"] = uptime
    // Cell tags all start with "cell_", so putAll cannot overwrite any key set above.
    cellInfo?.let { m.putAll(it.toMinimalTags()) }
    return m
}

@Throws(NoSuchAlgorithmException::class)
fun CellInfoList.toMinimalTags(): Map<String, String> {

    val m = linkedMapOf<String, String>()
    // Only the first entry is used, and an empty items list yields an empty map.
    val current = items.firstOrNull()
    current?.let {
        // cell_type is always present when an entry exists, while the other cell tags depend on
        // which values are non-null.
        m["cell_type"] = it.type
        it.mcc?.takeIf { v -> v.isNotBlank() }?.let { v -> m["cell_mcc"] = v }
        it.mnc?.takeIf { v -> v.isNotBlank() }?.let { v -> m["cell_mnc"] = v }
        it.cellId?.let { v -> m["cell_id"] = v.toString().hashTag() }
        it.signal.rsrp?.let { v -> m["cell_rsrp"] = v.toString() }
        it.signal.rssi?.let { v -> m["cell_rssi"] = v.toString() }
        it.signal.level?.let { v -> m["cell_signal_level"] = v.toString() }
    }
    return m
}

internal fun Context.getHostAppInfo(): Map<String, String> {
    val pm = packageManager
    val pkg = packageName
    return try {
        val si = pm.getPackageInfo(pkg, 0)
        // If applicationInfo is null, the `!!` throws inside the try, so the caller gets an empty
        // map.
        val ai = si.applicationInfo!!
        mapOf(
            "app_package" to pkg,
            "app_version_code" to si.longVersionCode.toString(),
            "app_version_name" to (si.versionName ?: ""),
            "app_label" to pm.getApplicationLabel(ai).toString(),
            "app_install_time" to si.firstInstallTime.toString(),
            "app_update_time" to si.lastUpdateTime.toString(),
            "app_is_debuggable" to ((ai.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0).toString(),
        )
    } catch (_: Exception) {
        // Any exception, such as the package not being found, discards every field and returns an
        // empty map rather than a partial one.
        emptyMap()
    }
}
