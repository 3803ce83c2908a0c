/*
 * Serializable wrapper for a single jwt string, which is null when absent.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Payload(

    var jwt: String? = null

) {
    companion object
}
