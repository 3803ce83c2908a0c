/*
 * Serializable response mapping the JSON key bin_information to binInformation, which is null when
 * absent.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoutingResponse(
    @SerialName("bin_information") val binInformation: RoutingBin? = null
)
