/*
 * Pairs a localized label with a value of any non-null type, so it can be serialized with kotlinx
 * and passed through an Android Parcel. Writing puts the label first and the value second, and
 * reading must take them back in that same order.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class LabelField<T : Any>(
    val label: LocalizationField,
    val value: T
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LabelField<*>> = Creator()
    }

    class Creator : Parcelable.Creator<LabelField<*>> {
        override fun createFromParcel(parcel: Parcel): LabelField<*> {
            // The label is read before the value, mirroring writeToParcel, and a null value read
            // back throws.
            return LabelField(
                label = LocalizationField.CREATOR.createFromParcel(parcel),
                value = parcel.readValue(LabelField::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<LabelField<*>?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        label.writeToParcel(parcel, flags)
        // writeValue handles only the value types that Parcel supports and throws on any other
        // type.
        parcel.writeValue(value)
    }
}
