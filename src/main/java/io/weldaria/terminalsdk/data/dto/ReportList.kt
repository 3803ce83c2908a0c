/*
 * Serializable report payload pairing an integer total with a list of monthly entries.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReportList(
    val total: Int,
    val months: List<ReportMonth>
)
