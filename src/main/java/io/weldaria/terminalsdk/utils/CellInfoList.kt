/*
 * A serializable wrapper that holds a list of CellInfo entries under items.
 */
package io.weldaria.terminalsdk.utils

import kotlinx.serialization.Serializable

@Serializable
data class CellInfoList(val items: List<CellInfo>)
