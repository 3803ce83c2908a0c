/*
 * Pairs a command string with its response; both start null and can be reassigned, and the class
 * can be parcelled or serialized.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class Apdu(
    var response: String? = null,
    var command: String? = null
) : Parcelable
