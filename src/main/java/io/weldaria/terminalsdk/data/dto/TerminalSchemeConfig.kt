/*
 * Pairs a scheme code with its allowed transaction type names, without serialization annotations.
 */
package io.weldaria.terminalsdk.data.dto

data class TerminalSchemeConfig(
    val code: String,
    val allowedTransactionTypes: List<String>
)
