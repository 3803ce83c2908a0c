/*
 * Serializable holder of credit, debit and total DetailItem values, all required.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class PosHostDetails(
    val credit: DetailItem,
    val debit: DetailItem,
    val total: DetailItem
)
