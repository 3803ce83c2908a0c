/*
 * Serializable holder for one current page number, with no totals.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Page(
    val current_page: Int
)
