package io.weldaria.terminalsdk.data.dto

/**
 * Represents the status of a data center
 * @property name Data center name
 * @property isReachable Whether the data center is reachable
 * @property latencyMs Response time in milliseconds
 * @property error Error message, if any
 */
data class DataCenterStatus(
    val name: String,
    val isReachable: Boolean,
    val latencyMs: Long?,
    val error: String?
)
