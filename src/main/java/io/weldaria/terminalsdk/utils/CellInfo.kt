/*
 * A serializable record of one cell: its type, a nullable id, optional tac, lac, mnc and mcc, and
 * its CellSignal.
 */
package io.weldaria.terminalsdk.utils

import kotlinx.serialization.Serializable

@Serializable
data class CellInfo(
    val type: String,
    val cellId: Long?,
    val tac: Int? = null,
    val lac: Int? = null,
    val mnc: String? = null,
    val mcc: String? = null,
    val signal: CellSignal
)
