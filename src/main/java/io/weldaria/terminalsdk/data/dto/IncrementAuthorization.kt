/*
 * Serializable increment payload holding an amount, the authorization's UUID under JSON key
 * authorization_uuid, its own uuid and a Location.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class IncrementAuthorization(
    val amount: Long,
    @SerialName("authorization_uuid")
    val authorizationUuid: String,
    val uuid :String,
    val location: Location
)
