/*
 * KernelLog is a log record that kotlinx.serialization can encode, mapping transactionDetails to
 * the "transaction_details" key, and that Android can pass in a Parcel through hand-written code.
 * writeToParcel writes the fields in a fixed order, and Creator.createFromParcel reads them back
 * in that same order. Each nullable non-string field is preceded by an int flag, 0 for null and 1
 * for present.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KernelLog(
    val apdu: List<Apdu>? = null,
    val terminal_id: String,
    val profile_hash: String,
    val state: Int? = null,
    @SerialName("transaction_details")
    val transactionDetails: TransactionDetails? = null,
    val transaction_id: String? = null
) : Parcelable {

    class Creator : Parcelable.Creator<KernelLog> {
        override fun createFromParcel(parcel: Parcel): KernelLog {
            // A presence flag precedes the list size
            val apduList = if (parcel.readInt() != 0) {
                val apduListSize = parcel.readInt()
                // The count read just before sets how many Apdu records are read in turn. For
                // example, two entries arrive as 1, 2, then each Apdu's own fields.
                MutableList(apduListSize) {
                    parcelableCreator<Apdu>().createFromParcel(parcel)
                }
            } else null

            return KernelLog(
                apdu = apduList,
                terminal_id = parcel.readString()!!,
                profile_hash = parcel.readString()!!,
                state = if (parcel.readInt() != 0) parcel.readInt() else null,
                transactionDetails = if (parcel.readInt() != 0) TransactionDetails.CREATOR.createFromParcel(
                    parcel
                ) else null,
                transaction_id = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<KernelLog?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KernelLog> = Creator()
    }

    /**
     * Any change to the field order or the flags must be matched in createFromParcel, or later
     * reads pick up the wrong values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {

            if (apdu == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(apdu.size)
                apdu.forEach { item: Apdu ->
                    item.writeToParcel(parcel, flags)
                }
            }

            writeString(terminal_id)
            writeString(profile_hash)
            if (state == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(state)
            }

            if (transactionDetails == null) {
                writeInt(0)
            } else {
                writeInt(1)
                transactionDetails.writeToParcel(parcel, flags)
            }

            // writeString accepts null, and readString returns it as null, so this field needs no
            // flag.
            writeString(transaction_id)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
