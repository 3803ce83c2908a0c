/*
 * Serializable transaction payload carrying a reader envelope, a nullable location and a
 * transaction id.
 */
package io.weldaria.terminalsdk.data.dto

/**
 * The customer reference and PIN flag default to null and use snake_case JSON names.
 */
@kotlinx.serialization.Serializable
data class SendTransaction(
    @Suppress("PropertyName") val envelope: ReaderEnvelope,
    val location: Location?,
    val id: String,
    @Suppress("PropertyName") @kotlinx.serialization.SerialName("customer_reference_number")
    val customerReferenceNumber: String? = null,
    @Suppress("PropertyName") @kotlinx.serialization.SerialName("pin_requested")
    val pinRequested: Boolean? = null
)
