/*
 * Describes an installment payment intent for kotlinx.serialization, mapping snake_case keys to
 * properties and tagging the installment count for validation.
 */
package io.weldaria.terminalsdk.data.dto

import io.weldaria.terminalsdk.data.validation.IsNotEmpty
import io.weldaria.terminalsdk.data.validation.IsNumber
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only fields with a null default may be left out of the input; location has no default, so by
 * default its key must appear even when null.
 */
@Serializable
data class InstallmentsIntent(
    val envelope: ReaderEnvelope,
    val location: Location?,
    @SerialName("intent_id") val id: String,
    @SerialName("customer_reference_number") val customerReferenceNumber: String? = null,
    @SerialName("pin_requested") val pinRequested: Boolean? = null,
    @SerialName("transaction_id") val internalID: String? = null,
    @IsNotEmpty
    @IsNumber
    @SerialName("number_of_installments") val numberOfInstallments: Int
)
