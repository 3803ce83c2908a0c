/*
 * Wraps one device token string, serialized under the key device_token.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceToken(@SerialName(value = "device_token") val deviceToken: String)
