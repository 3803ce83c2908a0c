/*
 * Carries one terminal's connection details as a single value that Android can pass in a Parcel
 * and that kotlinx.serialization can encode.
 */
package io.weldaria.terminalsdk

import android.os.Parcelable
import io.weldaria.terminalsdk.data.dto.TerminalMerchant
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Only tid, mode and userUUID lack defaults, so each must be supplied when the object is built or
 * decoded.
 */
@Parcelize
@Serializable
data class TerminalConnectionData(
    val name: String? = null,
    val tid: String,
    val uuid: String = "",
    val busy: Boolean = false,
    val mode: String,
    val isLocked: Boolean = false,
    val hasProfile: Boolean = false,

    val merchant: TerminalMerchant? = null,
    val client: String? = null,
    val userUUID: String
): Parcelable
