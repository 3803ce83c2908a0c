/*
 * Pairs a language-specific label with a value of any type, serializable with kotlinx.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class LabelValue<T>(
    val label: LanguageContent,
    val value: T
)
