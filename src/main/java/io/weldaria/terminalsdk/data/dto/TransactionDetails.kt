package io.weldaria.terminalsdk.data.dto

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * The transaction_details of a [KernelLog]. No field is read by the code, so none is kept and
 * nothing is written to the parcel.
 */
@Serializable
class TransactionDetails : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {}

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TransactionDetails> {
            override fun createFromParcel(parcel: Parcel) = TransactionDetails()
            override fun newArray(size: Int) = arrayOfNulls<TransactionDetails>(size)
        }
    }
}
