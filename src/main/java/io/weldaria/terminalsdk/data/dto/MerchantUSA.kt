/*
 * Holds merchant details for kotlinx.serialization, with each field nullable and defaulting to
 * null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when any field is absent from the input.
 */
@Serializable
data class MerchantUSA(

    val id: String? = null,

    val mcc: String? = null,

    val bank: Bank? = null,

    val name: Name? = null,

    val phone: String? = null,

    val address: Address? = null
)
