/*
 * Serialized connection network preference; each constant maps to its lowercase snake_case wire
 * name.
 */
package io.weldaria.terminalsdk.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class ConnectionInfoNetworkConfiguration {
    @SerialName("default")
    DEFAULT,

    @SerialName("sim_preferred")
    SIM_PREFERRED,

    @SerialName("sim_only")
    SIM_ONLY
}
