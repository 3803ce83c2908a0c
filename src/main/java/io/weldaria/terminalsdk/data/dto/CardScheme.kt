/*
 * Serializable card scheme record holding an id string and a LanguageContent name.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class CardScheme(
    val name: LanguageContent,
    val id: String,
)
