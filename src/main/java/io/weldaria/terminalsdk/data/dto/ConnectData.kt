/*
 * Wraps an Auth value for kotlinx.serialization.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConnectData(@SerialName("auth") val transactionAuth: Auth)
