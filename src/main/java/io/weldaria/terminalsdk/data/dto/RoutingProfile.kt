/*
 * Serializable routing profile: a required serial_number and a terminals list that defaults to
 * empty when absent.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoutingProfile(
    @SerialName("serial_number") val serialNumber: String,
    val terminals: List<RoutingProfileTerminal> = emptyList(),
)
