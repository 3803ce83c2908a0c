package io.weldaria.terminalsdk.data.dto

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.parcelableCreator
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a merchant.
 *
 * @property id A unique identifier for the merchant.
 *
 * @property name The business name of the merchant in different language representations.
 *
 * @property address The merchant address information in different language representations.
 *
 * @property categoryCode A code that classifies the merchant's business type
 *                        (e.g., MCC - Merchant Category Code).
 */
@Keep
@Serializable
data class Merchant(
    @Keep val id: String,
    @Keep val name: LanguageContent,
    @Keep val address: LanguageContent,
    @Keep @SerialName("category_code") val categoryCode: String
): Parcelable
{
    override fun describeContents(): Int {
        return 0
    }

    // Fields are written in the order that Creator reads them back. Name and address share one
    // type, so swapping either pair would silently exchange the values.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        name.writeToParcel(parcel, flags)
        address.writeToParcel(parcel, flags)
        parcel.writeString(categoryCode)
    }

    class Creator : Parcelable.Creator<Merchant> {
        override fun createFromParcel(parcel: Parcel): Merchant {
            // The !! throws NullPointerException if the parcel holds a null string at that
            // position.
            return Merchant(
                parcel.readString()!!,
                parcelableCreator<LanguageContent>().createFromParcel(parcel),
                parcelableCreator<LanguageContent>().createFromParcel(parcel),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Merchant?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Merchant> = Creator()
    }
}
