/*
 * Serializable pairing of a permission name with its granted flag, which JSON carries under the
 * key is_granted.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PermissionStatus(
    val permission: String,
    @SerialName("is_granted")
    val isGranted: Boolean
)
