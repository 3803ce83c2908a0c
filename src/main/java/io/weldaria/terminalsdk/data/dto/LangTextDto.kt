/*
 * Holds one text in English and Arabic; decoding needs both values.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class LangTextDto(
    val en: String,
    val ar: String
)
