/*
 * Declares the serialized parts of the header. The SerialName annotations give the snake_case JSON
 * keys, and the link and battery parts are nullable.
 */
package io.weldaria.terminalsdk.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The Connection-Info header: the network path chosen and the link and battery it ran on. */
@Serializable
internal data class ConnectionInfo(
    @SerialName("network_configuration")
    val networkConfiguration: ConnectionInfoNetworkConfiguration,
    @SerialName("connection_details")
    val connectionDetails: ConnectionDetails?,
    @SerialName("battery_details")
    val batteryDetails: BatteryDetails?,
)

/**
 * Link details: a type, a nullable signal strength, upload and download speeds in kbps, and a
 * metadata string.
 */
@Serializable
internal data class ConnectionDetails(
    val type: String,
    @SerialName("signal_strength")
    val signalStrength: Int?,
    @SerialName("upload_speed_kbps")
    val uploadSpeedKbps: Int,
    @SerialName("download_speed_kbps")
    val downloadSpeedKbps: Int,
    val metadata: String,
)

/**
 * Battery state: whether it is charging and the current level as an integer.
 */
@Serializable
internal data class BatteryDetails(
    @SerialName("is_charging")
    val isCharging: Boolean,
    @SerialName("current_battery_value")
    val currentBatteryValue: Int,
)
