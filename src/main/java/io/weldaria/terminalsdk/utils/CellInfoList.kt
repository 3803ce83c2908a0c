package io.weldaria.terminalsdk.utils

/**
 * Wraps a list of CellInfo entries as a single value.
 */
data class CellInfoList(val items: List<CellInfo>)
