/*
 * Serializable holder of optional ar and en strings; fields missing from the input decode to null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Address(
    val ar: String? = null,
    val en: String? = null,
)
