/*
 * Serializable error body with an optional list of strings under the mobile key; when absent it is
 * null.
 */
package io.weldaria.terminalsdk.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MobileError(
    val mobile: List<String>? = null,
)
