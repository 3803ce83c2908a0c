/*
 * Holds one nonce string, which kotlinx.serialization reads and writes under the key "nonce".
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Nonce(@SerialName("nonce") val nonce: String)
