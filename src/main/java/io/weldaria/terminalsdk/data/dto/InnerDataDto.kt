package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Report data with business and terminal information, totals and the end-of-day summary.
 *
 * @property date Report date
 * @property hour Report time
 * @property bankName Name of the bank
 * @property grandTotal Grand total amount
 * @property documentRef Document reference
 * @property businessName Name of the merchant business
 * @property serialNumber Terminal serial number
 * @property businessNumber Business number
 * @property terminalNumber Terminal number
 * @property endOfDaySummary End-of-day summary entries
 * @property businessAddressAndTelephone Business address and telephone
 */
@Serializable
data class InnerDataDto(
    val date: String,
    val hour: String,
    @SerialName("bank_name")
    val bankName: String,
    @SerialName("grand_total")
    val grandTotal: String,
    @SerialName("document_ref")
    val documentRef: String,
    @SerialName("business_name")
    val businessName: String,
    @SerialName("serial_number")
    val serialNumber: String,
    @SerialName("business_number")
    val businessNumber: String,
    @SerialName("terminal_number")
    val terminalNumber: String,
    @SerialName("end_of_day_summary")
    val endOfDaySummary: List<EndOfDaySummaryDto>,
    @SerialName("business_address_and_telephone")
    val businessAddressAndTelephone: String,
)
