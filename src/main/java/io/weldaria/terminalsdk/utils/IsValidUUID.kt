/*
 * Returns true only when UUID.fromString accepts the string.
 */
package io.weldaria.terminalsdk.utils

import java.util.UUID

fun validateUuid(uuid: String): Boolean  = try {
    UUID.fromString(uuid)
    true
} catch (e: IllegalArgumentException) {
    false
}
