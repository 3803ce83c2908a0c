/*
 * Pairs a LocalizationField name with a non-null generic id, which Parcelize writes as a raw
 * runtime value.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class NameField<T : Any>(
    val name: LocalizationField,
    val id: @RawValue T,
) : Parcelable
