/*
 * Serializable connect payload; every field defaults to null, so absent keys decode without error.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestConnect(
    var uuid: String? = null,
    var code: String? = null,
    @SerialName("client_id")
    var clientId: String? = null,
    var email: String? = null,
    var model: String? = null,
    var app: String? = null,
    var timeout: Long? = null
)
