/*
 * Serializable list of Intent items together with Page pagination details.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class IntentsListResponse(
    val data: List<Intent>,
    val pagination: Page,
)
