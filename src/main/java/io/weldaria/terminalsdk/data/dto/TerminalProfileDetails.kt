/*
 * Serializable terminal details; emv stays raw JSON, and bins becomes an empty list when absent
 * but may be null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TerminalProfileDetails(
    val tid: String,
    val uuid: String,
    val display_messages: DisplayMessages,
    val emv: JsonObject,
    val bins: ArrayList<Bin>? = arrayListOf()
)
