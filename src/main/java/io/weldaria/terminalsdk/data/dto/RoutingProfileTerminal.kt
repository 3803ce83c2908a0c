/*
 * Groups a terminal's identifying details with its merchant data into one JSON-serializable
 * routing-profile entry.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoutingProfileTerminal(
    @SerialName("terminal_info")
    val terminalInfo: RoutingProfileTerminalInfo,
    @SerialName("merchant_data")
    val merchantData: RoutingProfileMerchantData
)
