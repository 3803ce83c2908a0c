/*
 * Holds the request body for a routing execute call, pairing an intent and transaction with a
 * reader envelope and the chosen acquirer terminal, plus optional payment details, serialized with
 * kotlinx.serialization.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field maps to a snake_case JSON key; intentId, transactionId, envelope and
 * selectedAcquirerTerminalId have no defaults and must be supplied, while the nullable fields
 * default to null.
 */
@Serializable
data class RoutingExecuteRequest(
    
    @SerialName("intent_id")
    val intentId: String,

    @SerialName("transaction_id")
    val transactionId: String,

    @SerialName("envelope")
    val envelope: ReaderEnvelope,

    @SerialName("location")
    val location: Location? = null,

    @SerialName("customer_reference_number")
    val customerReferenceNumber: String? = null,

    @SerialName("pin_requested")
    val pinRequested: Boolean? = null,

    @SerialName("selected_acquirer_terminal_id")
    val selectedAcquirerTerminalId: String,

    @SerialName("number_of_installments")
    val numberOfInstallments: Int? = null,
)
