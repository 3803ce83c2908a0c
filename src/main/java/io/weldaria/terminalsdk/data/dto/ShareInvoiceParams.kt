/*
 * Serializable parameters naming an invoice and a share method; email and mobile are optional and
 * default to null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareInvoiceParams(
    val email: String? = null,
    val mobile: String? = null,
    @SerialName("invoice_id")
    val invoiceId: String,
    val method: String,
)
