/*
 * Serializable metadata entry holding one required string key and string value.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class POSLineMetaData(
    val key: String,
    val value: String
)
