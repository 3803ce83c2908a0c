/*
 * Holds one report month, its currency field, month string and day entries, both serializable and
 * parcelable for Android bundles.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class ReportMonth(
    val currency: LocalizationField,
    val month: String,
    val days: List<ReportDay>
) : Parcelable
