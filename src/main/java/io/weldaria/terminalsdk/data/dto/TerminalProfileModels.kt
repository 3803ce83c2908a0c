/*
 * Two shapes of the terminal profile: a lenient one for decoding, where every field may be
 * missing, and a strict one whose core fields are non-null. Branding defaults to an empty Branding
 * in the lenient form, so it is never null in either.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/**
 * A stored terminal profile as decoded, before [getTerminalProfileOrNull] checks the required
 * fields.
 */
@Serializable
data class NullableTerminalProfile(
    val terminal: TerminalProfileDetails? = null,
    val terminal_hash: String? = null,
    val merchant: TerminalProfileMerchant? = null,
    val admin_pin_hash: String? = null,
    val supportedOperations: List<String>? = null,
    val vasMerchant: VasMerchant? = null,
    val branding: Branding = Branding()
)

/**
 * Strict form: terminal, terminal_hash, merchant and admin_pin_hash are non-null;
 * supportedOperations and vasMerchant remain nullable.
 */
@Serializable
data class TerminalProfile(
    val terminal: TerminalProfileDetails,
    val terminal_hash: String,
    val merchant: TerminalProfileMerchant,
    val admin_pin_hash: String,
    val supportedOperations: List<String>?,
    val vasMerchant: VasMerchant?,
    val branding: Branding
)

/**
 * All three fields default to null, so Branding() is an empty branding.
 */
@Serializable
data class Branding(
    val welcomeScreen: String? = null,
    val logo: String? = null,
    val logoLayout: String? = null
)
