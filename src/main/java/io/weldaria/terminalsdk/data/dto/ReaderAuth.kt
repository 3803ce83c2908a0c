/*
 * Serializable bundle of auth and reader token; terminal and merchant default to null, so JSON may
 * omit them.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReaderAuth(
    val auth: Auth,
    val reader: ReaderToken,
    val terminal: TerminalWithTID? = null,
    val merchant: AuthMerchant? = null
)
