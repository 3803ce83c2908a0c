/*
 * Serializable merchant record with localized name and address, and bank details typed as
 * TransactionResponseUSA.Event.BankInfo.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Except vat_registration_number, each property maps to a JSON key of the same name.
 */
@Serializable
data class MerchantDtoMeps(
    val id: String,
    val name: LangTextDto,
    val address: LangTextDto,
    @SerialName("vat_registration_number")
    val vatRegistrationNo: String,
    val phone: String,
    val mcc: String,
    val bank: TransactionResponseUSA.Event.BankInfo
)
