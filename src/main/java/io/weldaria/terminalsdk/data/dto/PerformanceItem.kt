/*
 * Same shape as Performance, but the property name itself supplies the time_stamp key.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class PerformanceItem (
    val type: String,
    val time_stamp: Long
)
