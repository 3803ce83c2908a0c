/*
 * An immutable value of installment count, percentage, plan and total, serializable to JSON-style
 * formats and Android Parcels.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class InstallmentOption(
    val installmentCount: Int,
    val installmentPercentage: Double,
    val paymentPlan: String,
    val totalCalculatedAmount: Double
) : Parcelable
