/*
 * Serializable wrapper holding one uuid string, distinct from java.util.UUID.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class UUID(val uuid: String)
