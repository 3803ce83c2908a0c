/*
 * Carries a terminal's bank, acquirer and serial identifiers.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without acquirer_terminal_id; the other keys are optional and default to null.
 */
@Serializable
data class RoutingProfileTerminalInfo(
    @SerialName("bank_name")
    val bankName: String? = null,
    @SerialName("acquirer_id")
    val acquirerId: String? = null,
    @SerialName("acquirer_terminal_id")
    val acquirerTerminalId: String,
    @SerialName("virtual_serial_number")
    val virtualSerialNumber: String? = null
)
