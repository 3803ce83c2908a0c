/*
 * Holds one boolean flag, serialized under its property name "confirmed".
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Confirmed (
    val confirmed : Boolean
)
