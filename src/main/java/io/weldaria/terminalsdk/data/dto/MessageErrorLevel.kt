/*
 * Three severity levels for error messages, serialized by constant name.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
enum class MessageErrorLevel {
    HIGH,
    MEDIUM,
    LOW
}
