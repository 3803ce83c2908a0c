/*
 * Holds a text in Arabic and English that is decoded from JSON and can also travel in Android
 * Parcels, writing and reading the two strings in one fixed order.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/** A text the backend sends in Arabic and English; either may be absent. */
@Serializable
data class LocalizationField(
    val arabic: String? = null,
    val english: String? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Must stay in step with createFromParcel: arabic first, then english; changing either side
     * alone swaps the languages. writeString accepts null, so a missing text stays null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(arabic)
        parcel.writeString(english)
    }

    class Creator : Parcelable.Creator<LocalizationField> {
        override fun createFromParcel(parcel: Parcel): LocalizationField =
            LocalizationField(parcel.readString(), parcel.readString())

        override fun newArray(size: Int): Array<LocalizationField?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalizationField> = Creator()
    }
}
