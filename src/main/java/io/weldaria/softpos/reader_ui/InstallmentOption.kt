/*
 * Holds one installment choice and makes it Parcelable, so a list of options can travel in a
 * Bundle as the selection dialog's arguments.
 */
package io.weldaria.softpos.reader_ui

import android.os.Parcel
import android.os.Parcelable

/**
 * Installment option data class
 */
data class InstallmentOption(
    val installmentCount: Int,
    val installmentPercentage: Double,
    val paymentPlan: String,
    val totalCalculatedAmount: Double
) : android.os.Parcelable {

    override fun describeContents() = 0

    /**
     * Creator reads the fields back in exactly this order; changing the order on one side only
     * would misread every field after the change.
     */
    override fun writeToParcel(parcel: android.os.Parcel, flags: Int) {
        parcel.writeInt(installmentCount)
        parcel.writeDouble(installmentPercentage)
        parcel.writeString(paymentPlan)
        parcel.writeDouble(totalCalculatedAmount)
    }

    class Creator : Parcelable.Creator<InstallmentOption> {
        /**
         * readString is forced non-null because writeToParcel always writes paymentPlan, which is
         * a non-null String.
         */
        override fun createFromParcel(parcel: Parcel) =
            InstallmentOption(
                parcel.readInt(),
                parcel.readDouble(),
                parcel.readString()!!,
                parcel.readDouble()
            )

        override fun newArray(size: Int) = arrayOfNulls<InstallmentOption>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InstallmentOption> = Creator()
    }
}
