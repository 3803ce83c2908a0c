/*
 * Records an event type with a timestamp, serialized under the key time_stamp.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Performance(
    val type: String,
    @SerialName("time_stamp") val timeStamp: Long
)
