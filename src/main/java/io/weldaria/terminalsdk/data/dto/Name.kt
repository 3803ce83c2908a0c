/*
 * Holds optional ar and en strings, each defaulting to null, for kotlinx serialization.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Name(
    val ar: String? = null,
    val en: String? = null,
)
