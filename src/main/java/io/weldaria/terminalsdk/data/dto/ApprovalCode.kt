/*
 * Pairs a required string value with its LanguageContent label, serializable by
 * kotlinx.serialization.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalCode(
    val value: String,
    val label: LanguageContent
)
