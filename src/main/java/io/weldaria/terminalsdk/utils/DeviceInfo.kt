/*
 * Holds one snapshot of a device's OS, build, hardware, screen, memory, battery and network
 * details as a serializable data class that can be encoded to and decoded from formats such as
 * JSON.
 */
package io.weldaria.terminalsdk.utils

import kotlinx.serialization.Serializable

/**
 * Serial keys are the property names as written, so snake_case and camelCase keys sit side by
 * side. On decode, only the nullable fields that default to null may be absent; every other field,
 * including the trailing uptime, is required. Because uptime follows defaulted parameters,
 * constructing this without all values needs named arguments.
 */
@Serializable
data class DeviceInfo(
    val os_name: String,
    val os_version: String,
    val brand: String,
    val model: String,
    val archs: List<String>,
    val battery_level: String,
    val battery_temperature: Float,
    val boot_time: String,
    val charging: Boolean,
    val connection_type: String,
    val family: String,
    val free_memory: String,
    val free_storage: String,
    val android_id: String,
    val language: String,
    val locale: String,
    val low_memory: Boolean,
    val manufacturer: String,
    val memory_size: String,
    val model_id: String,
    val device: String,
    val online: Boolean,
    val orientation: String,
    val processor_count: Int,
    val processor_frequency_mhz: Int,
    val screen_density: Float,
    val screen_dpi: Int,
    val screen_height_pixels: Int,
    val screen_resolution: String,
    val screen_width_pixels: Int,
    val simulator: Boolean,
    val storage_size: String,
    val timezone: String,
    val api_level: Int,
    val kernel_version: String,
    val build_fingerprint: String,
    val board: String,
    val bootloader: String,
    val display: String,
    val hardware: String,
    val product: String,
    val build_type: String,
    val build_user: String,
    val sim_operator_name: String? = null,
    val sim_country: String? = null,
    val phone_type: String? = null,
    val ssid: String? = null,
    val bssid: String? = null,
    val rssi: Int? = null,
    val ip_address: String? = null,
    val serial: String? = null,
    val imei: String? = null,
    val simSerialNumber: String? = null,
    val wifiMacAddress: String? = null,
    val cellInfo: CellInfoList? = null,
    val uptime: String,
)
