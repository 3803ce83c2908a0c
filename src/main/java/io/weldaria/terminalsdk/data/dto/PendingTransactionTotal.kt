/*
 * Pairs a pending total, kept as text, with its currency, for kotlinx serialization and Android
 * parcels.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class PendingTransactionTotal(
        val total : String,
        val currency : LocalizationField
)  : Parcelable
