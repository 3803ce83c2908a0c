/*
 * Holds a merchant's id, localized name and creation time, serialized under the key created_at,
 * which defaults to an empty string when absent; it is also parcelable.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class TerminalMerchant(
    val id: String,
    val name: LocalizationField,
    @SerialName("created_at")
    val createdAt: String? = "",
) : Parcelable
