/*
 * Holds a merchant's business, tax, address and contact details as a kotlinx.serialization model,
 * mapping each snake_case key to a camelCase property.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is a nullable String defaulting to null, so a payload that lacks any of these
 * keys still decodes and leaves that property null.
 */
@Serializable
data class RoutingProfileMerchantData(
    @SerialName("business_name") val businessName: String? = null,
    @SerialName("tax_office_name") val taxOfficeName: String? = null,
    @SerialName("business_address") val businessAddress: String? = null,
    @SerialName("business_province") val businessProvince: String? = null,
    @SerialName("business_telephone") val businessTelephone: String? = null,
    @SerialName("acquirer_business_no") val acquirerBusinessNo: String? = null,
    @SerialName("tax_identification_no") val taxIdentificationNo: String? = null,
    @SerialName("merchant_category_code") val merchantCategoryCode: String? = null,
)
