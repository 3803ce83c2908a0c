/*
 * Wraps one required Boolean so it can be serialized as an object with a value field.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class BatchCaptureResponse(val value: Boolean)
