/*
 * Holds one log entry for kotlinx serialization; every field is text, and payload defaults to
 * null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogRecord(
    val id: String,
    val message: String,
    val payload: String? = null,
    val type: String,
    val timestamp: String
)
