/*
 * Serializable key-value pair whose fields default to null when absent.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class MetaInfo(
    val key: String? = null,
    val value: String? = null,
)
