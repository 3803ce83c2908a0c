/*
 * Serializable page position: only current_page is required, and missing total_pages or total_data
 * decode as null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pagination")
data class Pagination(
    val total_pages: Int? = null,
    val current_page: Int,
    val total_data: Int? = null,
)
