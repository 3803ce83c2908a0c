/*
 * Holds one day's date and total as strings, serializable to JSON and passable through Android
 * Parcels.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class ReportDay(
    val date: String,
    var total: String,
) :  Parcelable
