/*
 * Serializable login request carrying email, device details, app name and public key.
 */
package io.weldaria.terminalsdk.data.dto

import io.weldaria.terminalsdk.utils.DeviceInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The model field is written under the JSON key device.
 */
@Serializable
data class ConnectDeviceLogin(
    val email: String, 
    @SerialName("device") val model: DeviceInfo,
    val app: String,
    val publicKey: String
)
