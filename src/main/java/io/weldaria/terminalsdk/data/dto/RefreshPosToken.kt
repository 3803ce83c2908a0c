/*
 * Wraps a required Auth; decoding fails if the auth key is absent.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefreshPosToken(
    val auth: Auth,
)
