/*
 * Carries one canceled flag, read and written through kotlinx.serialization.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class CancelResponse(
    val canceled: Boolean
)
